package com.qs.tool.kilomanter.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.ViewGroup
import android.view.Window
import android.view.animation.AnimationUtils

/**
 * A dialog built from a layout ([getContentViewId]) when it is first shown, then set up by [init]; its width is
 * [setWidthScale] of the screen's. The optional anims play as it opens and closes.
 */
abstract class BaseDialog(context: Context) : Dialog(context) {

    abstract fun getContentViewId(): Int

    abstract fun init()

    open fun setWidthScale(): Float = 0.8f

    open fun setEnterAnim(): Int? = null

    open fun setExitAnim(): Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before setContentView; requesting a window feature after content is added
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(getContentViewId())
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Example: a 1080 px wide screen at the default 0.8 gives 864 px; height follows the
        // content.
        window?.setLayout(
            (context.resources.displayMetrics.widthPixels * setWidthScale()).toInt(),
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        init()
    }

    override fun onStart() {
        super.onStart()
        setEnterAnim()?.let { window?.decorView?.startAnimation(AnimationUtils.loadAnimation(context, it)) }
    }

    override fun dismiss() {
        val exit = setExitAnim()
        val view = window?.decorView
        // With no exit anim, no window or the dialog already hidden, it closes at once.
        if (exit == null || view == null || !isShowing) return super.dismiss()
        val anim = AnimationUtils.loadAnimation(context, exit)
        view.startAnimation(anim)
        // Closes after the anim's duration; calling super here avoids re-entering this override.
        view.postDelayed({ super@BaseDialog.dismiss() }, anim.duration)
    }
}
