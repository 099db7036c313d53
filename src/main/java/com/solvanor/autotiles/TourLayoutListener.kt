/*
 * Builds the first-action tour once the actions list has been laid out. It anchors a tap target on
 * the first row's action icon, stores the resulting view in the fragment's tourView, then
 * unregisters itself so later layout passes do nothing. All three overridden tour callbacks record
 * the tour as done in the activity's shared preferences.
 */
package com.solvanor.autotiles

import android.view.ViewTreeObserver
import android.widget.ImageView
import com.solvanor.autotiles.AppConstants as C

// Shows the first-action tour on the first list item once the list is laid out
internal class TourLayoutListener(val fragment: FragmentActions) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {

        // Needs at least one row on screen, since getChildAt(0) returns the first laid-out child.
        val targetView = fragment.actionsRecycler.getChildAt(0).findViewById<ImageView>(R.id.action_icon)

        val firstActionTour = CommonFuncs.createTapTarget(targetView,
                fragment.getString(R.string.tour_first_action_title),
                fragment.getString(R.string.tour_first_action_description))

        val tourView = com.a.a.d.a(fragment.activity, firstActionTour,
                object : com.a.a.d.a() {
                    override fun a(tapTargetView: com.a.a.d?) {
                        super.a(tapTargetView)
                        CommonFuncs.setTourDone(C.tourFirstActionAdded, fragment.activity.sharedPreferences)
                    }

                    override fun c(tapTargetView: com.a.a.d?) {
                        super.c(tapTargetView)
                        CommonFuncs.setTourDone(C.tourFirstActionAdded, fragment.activity.sharedPreferences)
                    }

                    override fun b(tapTargetView: com.a.a.d?) {
                        super.b(tapTargetView)
                        CommonFuncs.setTourDone(C.tourFirstActionAdded, fragment.activity.sharedPreferences)
                    }
                })

        fragment.tourView = tourView

        fragment.actionsRecycler.viewTreeObserver.removeOnGlobalLayoutListener(this)
    }

}
