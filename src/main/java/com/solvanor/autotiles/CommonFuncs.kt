/*
 * Holds helpers shared by activities. They cover tour flags kept in SharedPreferences, small
 * string formatting, dialogs shown on the UI thread with a window animation, a looping fade,
 * banner ad setup and teardown, a permission check and an open Wi-Fi configuration. The only
 * fields are fixed values. The three mode constants decide what showErrorDialog's OK button does.
 * startFadeAnimation hands its fade-out to FadeInLoopListener so the fade keeps cycling.
 */
package com.solvanor.autotiles

import android.animation.Animator
import android.animation.Animator.AnimatorListener
import android.animation.ObjectAnimator
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.net.wifi.WifiConfiguration
import android.os.Handler
import android.support.v4.content.ContextCompat
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.TextView
import com.a.a.b
import com.a.a.c
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import kotlin.system.exitProcess

object CommonFuncs {
    // How Java callers reach this object: CommonFuncs.instance
    @JvmField val instance = this

    @Suppress("MemberVisibilityCanBePrivate")
    val tag = "Funcs"
    /**
     * Values for showErrorDialog's mode argument. The OK button finishes the activity for
     * modeFinish, ends the process for modeExit and only logs for modeNone.
     */
    @Suppress("MemberVisibilityCanBePrivate")
    val modeFinish = 1
    val modeExit = 2
    val modeNone = 3

    /**
     * A key that was never written reads as false, so the tour counts as not done until
     * setTourDone stores true.
     */
    fun isTourDone(key:String, preferences: SharedPreferences):Boolean {
        return preferences.getBoolean(key, false)
    }

    /**
     * Returns true when the edit reached apply() without throwing. apply() writes to disk in the
     * background, so true does not mean the value is already persisted. After this call,
     * isTourDone with the same key and preferences reads true.
     */
    fun setTourDone(key: String,preferences: SharedPreferences):Boolean {
        var success = true

        try {
            val editor = preferences.edit()
            editor.putBoolean(key, true)
            editor.apply()
        } catch (e: Exception) {
            Log.wtf(tag, "setTourDone() Imposible")
            e.printStackTrace()
            success = false
        }

        return success
    }

    fun createTapTarget(view: View, title:String, description:String?): b {
        return b.a(view, title, description)
                .b()
                .c()
                .d()
                .e()
                .f()

                .a()
    }

    fun createTapSequence(targets: ArrayList<b>, activity: Activity, listener: c.a?):c {
        return c(activity)
                // Specify TapTarget
                .a(targets)

                // Set listener
                .a(listener)

    }

    /**
     * Puts the number on its own line in parentheses, for example "Home" and "123" give
     * "Home\n(123)".
     */
    fun formatNameNumber(name:String, number:String):String {
        return name + "\n(" + number + ")"
    }

    /**
     * Prefixes a zero only below 10: 7 gives "07", while 12 and 123 come back unchanged.
     */
    fun padTwoDigits(number:Int):String {
        return if (number < 10 ) "0" + number else "" + number
    }

    /**
     * Builds and shows the dialog on the UI thread, so it may be called from a worker thread. The
     * dialog is dismissed before the mode action runs. A mode other than the three constants only
     * dismisses.
     */
    fun showErrorDialog (activity:Activity, title:String, message:String, mode:Int) {
        // Abrir diálogo con mensaje
        activity.runOnUiThread {
            val dialog = AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setMessage(message)
                    .setNegativeButton(
                            android.R.string.ok,
                            { dialogInterface, _ ->
                                dialogInterface.dismiss()

                                when (mode) {
                                    modeFinish -> activity.finish()
                                    // exitProcess ends the whole process with status 1, not just
                                    // this activity.
                                    modeExit -> exitProcess(1)
                                    modeNone -> Log.d(tag, "errorDialog(): No Kill")
                                }
                            })

                    .create()

            // To define animation
            val window = dialog.window
            // The animation style must be set on the window before show() for the dialog's
            // entrance to use it.
            window!!.attributes.windowAnimations = R.style.DialogAnimations

            dialog.show()
        }
    }

    /**
     * Starts an endless visibility cycle on item after delay ms. It fades in over 500 ms, stays
     * 5000 ms and fades out over 500 ms, then FadeInLoopListener waits 5000 ms and fades in again.
     * With delay 1000 the item is fully visible at 1.5 s, fades out at 6.5 to 7 s and is back at
     * 12 to 12.5 s. Handler() binds to the calling thread's Looper, so call this from a thread
     * that has one, such as the main thread.
     */
    fun startFadeAnimation(item: View, delay:Long) {
        val fadeInDuration:Long = 500
        // Set up the animation
        val fadeIn:ObjectAnimator = ObjectAnimator.ofFloat(item,"alpha", 0f, 1f)
        val fadeOut:ObjectAnimator = ObjectAnimator.ofFloat(item,"alpha", 1f, 0f)

        //Set up fade in/out animation durations
        fadeIn.setDuration(fadeInDuration)
        fadeIn.interpolator = DecelerateInterpolator()
        fadeIn.startDelay = 0
        fadeOut.interpolator = DecelerateInterpolator()
        fadeOut.duration = fadeInDuration
        fadeOut.startDelay = 5000

        // Chains the fade-out to the end of the fade-in. The fade-out's own 5000 ms startDelay is
        // the visible hold.
        fadeIn.addListener(object: AnimatorListener {
            override fun onAnimationEnd(p0: Animator?) {
                fadeOut.start()
            }

            override fun onAnimationRepeat(p0: Animator?) {}
            override fun onAnimationStart(p0: Animator?) {}
            override fun onAnimationCancel(p0: Animator?) {}
        })
        // Closes the loop. From the second cycle on, fadeIn carries the 5000 ms startDelay set by
        // this listener.
        fadeOut.addListener(FadeInLoopListener(fadeIn))
        Handler().postDelayed({ fadeIn.start() }, delay)
    }

    /**
     * Registers every id in R.array.test_devices as a test device before loading. If anything here
     * throws, the AdView is detached from its parent instead.
     */
    fun setupAds(ad:AdView, context:Context) {
        try {
            val adBuilder = AdRequest.Builder()
            val deviceArray = context.resources.getStringArray(R.array.test_devices)
            for (index in deviceArray.indices) {
                adBuilder.addTestDevice(deviceArray[index])
            }
            ad.loadAd(adBuilder.build())
            Log.i(tag, "setupAds() Anuncios cargados")
        } catch (e: Exception) {
            Log.wtf(tag, "setupAds() es imposible")
            e.printStackTrace()
            val parent = ad.parent as ViewGroup
            parent.removeView(ad)
        }
    }

    /**
     * Destroys the banner before detaching it. Failures, such as a missing parent, are only
     * logged.
     */
    fun removeAds(ad:AdView) {
        try {
            // Destroy banners
            ad.destroy()
            // Remove them
            val parent = ad.parent as ViewGroup
            parent.removeView(ad)
        } catch (e: Exception) {
            Log.wtf(tag, "removeAds() es imposible")
            e.printStackTrace()
        }
    }

    /**
     * True only when the permission is currently granted. The result is logged at debug level.
     */
    fun checkPermission(permission:String, context:Context) : Boolean{
        val granted = ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
        Log.d(tag, "checkPermission($permission) devuelve $granted")
        return granted
    }

    /**
     * The description is formatted with AppConstants.maxFreeTiles, maxFreeActionsPerState and
     * maxTiles in that order, so the placeholders in R.string.go_pro_description must follow this
     * order. The positive button opens the store listing for AppConstants.fullPackageName through
     * ACTION_VIEW. Cancel uses the shared DismissListener.instance.
     */
    fun showGoProDialog(activity:Activity) {
        activity.runOnUiThread {
            val builder = AlertDialog.Builder(activity)
            val inflater = activity.layoutInflater
            val view = inflater.inflate(R.layout.dialog_go_full, null)
            val dialogText = view.findViewById<TextView>(R.id.go_full_text)

            val message = String.format(activity.getString(R.string.go_pro_description),
                    AppConstants.maxFreeTiles, AppConstants.maxFreeActionsPerState, AppConstants.maxTiles)
            dialogText.text = message

            builder.setTitle(R.string.go_pro_title)
                    .setView(view)
                    .setPositiveButton(R.string.go_pro_button, { dialog, _ ->
                        dialog.dismiss()

                        val uri = Uri.parse("https://play.google.com/store/apps/details?id=${AppConstants.fullPackageName}")
                        activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
                    })
                    .setNegativeButton(  android.R.string.cancel,
                            DismissListener.instance)


            val dialog = builder.create()

            // To define animation
            val window = dialog.window
            window!!.attributes.windowAnimations = R.style.DialogAnimations

            dialog.show()
        }
    }

    /**
     * KeyMgmt.NONE describes an open network, so no key or password is set. The SSID is a fixed
     * literal.
     */
    fun createOpenNetworkConfig(): WifiConfiguration {
        val conf = WifiConfiguration()
        conf.SSID = "1234567890abcdef"
        conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
        return conf
    }
}
