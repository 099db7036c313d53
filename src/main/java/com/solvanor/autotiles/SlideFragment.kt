/*
 * Displays one slide made of a title, an HTML-formatted description and a drawable icon.
 * newInstance sets the three values on a new fragment and also copies them into its arguments
 * bundle. onCreate reads them back from that bundle, so a fragment the system recreates shows the
 * same content. onCreateView then fills the inflated layout from the fields. Values assigned to
 * the fields directly, without newInstance, are lost when the fragment is recreated.
 */
package com.solvanor.autotiles

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.text.Html
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

class SlideFragment : Fragment()
{
    /**
     * Set by newInstance, which also keeps them in the arguments bundle: a fragment the system
     * recreates after a configuration change or process death reads them back in onCreate.
     */
    var title: String = ""
    var description: String = ""
    var iconRes: Int = 0

    override fun onCreate (savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // The current field value is the fallback, so a bundle missing a key keeps whatever
            // the field already holds.
            title = it.getString("title", title)
            description = it.getString("description", description)
            iconRes = it.getInt("iconRes", iconRes)
        }
        Log.d(logTag, "Iniciando con title <$title>")
    }

    override fun onCreateView (inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) : View?
    {
        val view = inflater.inflate(R.layout.fragment_slide, container, false)
        view?.findViewById<TextView>(R.id.slide_title)?.let {it.text = title}
        // The description is parsed as HTML, so tags in it are rendered rather than shown as text;
        // FROM_HTML_MODE_LEGACY needs API 24 or later.
        view?.findViewById<TextView>(R.id.slide_description)?.let { it.text = Html.fromHtml(description, Html.FROM_HTML_MODE_LEGACY) }
        view?.findViewById<ImageView>(R.id.slide_image)?.let {
            // onCreateView runs only while the fragment is attached, which is when activity is
            // available to resolve the drawable.
            it.setImageDrawable(ContextCompat.getDrawable(activity as Context, iconRes)) }

        return view
    }

    override fun onDestroyView ()
    {
        super.onDestroyView()
    }

    companion object SlideFragmentFactory
    {
        // This lives in the companion object, so every instance and the factory log under the same
        // tag.
        private var logTag = "FragmentSlideTemplate"
        // Java reads the factory as SlideFragment.factory
        @JvmField val factory = this

        fun newInstance (title: String, description: String, iconRes: Int): SlideFragment
        {
            val fragment = SlideFragment()
            fragment.title = title
            fragment.description = description
            fragment.iconRes = iconRes
            fragment.arguments = Bundle().apply {
                putString("title", title)
                putString("description", description)
                putInt("iconRes", iconRes)
            }
            Log.d(logTag, "Creando con titulo <$title>")
            return fragment
        }
    }
}
