package com.qs.tool.kilomanter.util

import android.content.Context
import android.content.pm.PackageManager

object QBChannelUtil {
    /** The distribution channel named by the manifest's UMENG_CHANNEL meta-data; empty when none is set. */
    @JvmStatic
    fun getChannel(context: Context): String {
        val info = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        // toString() also covers a numeric value, which the platform stores as a number rather
        // than text.
        return info.metaData?.get("UMENG_CHANNEL")?.toString().orEmpty()
    }
}
