/*
 * Attached to a fade-out, this listener restarts the given fade-in with a 5000 ms start delay
 * whenever the fade-out ends, so the pair keeps cycling.
 */
package com.solvanor.autotiles

import android.animation.Animator
import android.animation.Animator.AnimatorListener
import android.animation.ObjectAnimator

class FadeInLoopListener (private val fadeIn:ObjectAnimator):AnimatorListener {

    private val delay:Long = 5000


    override fun onAnimationStart(p0: Animator?) {}

    override fun onAnimationEnd(p0: Animator?) {
        fadeIn.startDelay = delay
        fadeIn.start()
    }

    override fun onAnimationCancel(p0: Animator?) {}

    override fun onAnimationRepeat(p0: Animator?) {}

}
