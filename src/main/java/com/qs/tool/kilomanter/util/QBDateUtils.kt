package com.qs.tool.kilomanter.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object QBDateUtils {
    /** A time in milliseconds as "yyyy-MM-dd HH:mm". */
    @JvmStatic
    fun convertMsToDate1(ms: Long): String = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(Date(ms))
}
