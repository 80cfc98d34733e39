/*
 * Keeps user settings in the qb_scan_ac SharedPreferences behind one shared instance.
 */
package com.qs.tool.kilomanter.config

import android.content.Context
import com.qs.tool.kilomanter.QBApplication

/** The user's stored choices. */
class QBScanAC private constructor() {
    /**
     * Fetched on each access, so QBApplication.instance is read only when a setting is used, after
     * onCreate has set it.
     */
    private val prefs get() = QBApplication.instance.getSharedPreferences("qb_scan_ac", Context.MODE_PRIVATE)

    /** Whether push messages are on. */
    var push: Boolean
        get() = prefs.getBoolean("push", true)
        set(value) = prefs.edit().putBoolean("push", value).apply()

    companion object {
        private val instance = QBScanAC()

        @JvmStatic
        fun getInstance() = instance
    }
}
