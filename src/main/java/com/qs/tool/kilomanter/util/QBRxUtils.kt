package com.qs.tool.kilomanter.util

import android.os.SystemClock
import android.view.View

object QBRxUtils {
    /** Taps closer together than this to the last one that counted are ignored. */
    private const val INTERVAL = 1000L

    /** Calls [listener] on a tap, ignoring repeated taps within a second. */
    @JvmStatic
    fun doubleClick(view: View, listener: OnEvent) {
        // Per-view state held by this listener; the first tap always counts.
        var last: Long? = null
        view.setOnClickListener {
            // elapsedRealtime ignores wall-clock changes, so setting the clock cannot block or
            // release taps.
            val now = SystemClock.elapsedRealtime()
            // Example: taps at 0, 600 and 1000 ms: the first and third count.
            if (last == null || now - last!! >= INTERVAL) {
                last = now
                listener.onEventClick()
            }
        }
    }

    interface OnEvent {
        fun onEventClick()
    }
}
