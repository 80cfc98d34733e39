/*
 * Wrapper, callable statically, that sets an ImageView's picture from a resource id.
 */
package com.qs.tool.kilomanter.util

import android.widget.ImageView

object ImageUtils {
    @JvmStatic
    fun setImageRes(view: ImageView, resId: Int) = view.setImageResource(resId)
}
