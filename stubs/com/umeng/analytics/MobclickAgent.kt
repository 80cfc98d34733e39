// Stand-in for the Umeng analytics SDK (com.umeng.analytics), which is not rebuilt: it records the events the app
// reports, oldest first, and sends nothing.
package com.umeng.analytics

import android.content.Context

object MobclickAgent {
    val events: MutableList<String> = java.util.Collections.synchronizedList(ArrayList())

    @JvmStatic
    fun onEvent(context: Context, eventId: String) {
        events.add(eventId)
    }
}
