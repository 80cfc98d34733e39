package com.qs.tool.kilomanter.util

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup

/** Lays screens out under a transparent status bar, and keeps their top bars clear of it. */
object QBStatusBarUtil {

    /** Draws the screen under a transparent status bar, with dark icons when [dark]. */
    @JvmStatic
    @JvmOverloads
    fun darkMode(activity: Activity, dark: Boolean = true) {
        val window = activity.window
        window.statusBarColor = Color.TRANSPARENT
        // LAYOUT_FULLSCREEN draws content under the status bar; LAYOUT_STABLE keeps the insets
        // from changing when bars hide.
        var flags = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        // LIGHT_STATUS_BAR makes the icons dark, for light backgrounds; it takes effect from API
        // 23.
        if (dark) flags = flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        // Replaces any systemUiVisibility flags set earlier.
        window.decorView.systemUiVisibility = flags
    }

    /** Pads [view] by the status bar's height (and makes a fixed-height view that much taller). */
    @JvmStatic
    fun setPaddingSmart(context: Context, view: View) {
        val height = statusBarHeight(context)
        val lp = view.layoutParams
        // Only a fixed height grows; MATCH_PARENT and WRAP_CONTENT are negative and stay. Example:
        // 144px plus a 72px status bar gives 216px. Each call adds again.
        if (lp != null && lp.height > 0) lp.height += height
        view.setPadding(view.paddingLeft, view.paddingTop + height, view.paddingRight, view.paddingBottom)
    }

    /** Moves [view] down by the status bar's height. */
    @JvmStatic
    fun setMargin(context: Context, view: View) {
        val lp = view.layoutParams
        if (lp is ViewGroup.MarginLayoutParams) {
            lp.topMargin += statusBarHeight(context)
            // Reassigning layoutParams makes the view lay out again.
            view.layoutParams = lp
        }
    }

    private fun statusBarHeight(context: Context): Int {
        val id = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        // 0 when the platform defines no such dimen.
        return if (id > 0) context.resources.getDimensionPixelSize(id) else 0
    }
}
