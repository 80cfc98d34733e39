package com.qs.tool.kilomanter.util

/** The history of the pictures the app has made. */
object QBScanResultUtils {
    /** Forgets the saved pictures' list ("templates"). */
    @JvmStatic
    fun clearHistory() = QBSharedPreUtils.getInstance().remove("templates")
}
