package com.qs.tool.kilomanter.util

import android.util.Base64

/** Base64 on one line (NO_WRAP), as the request bodies take it. */
object QBBase64Util {
    @JvmStatic
    fun encode(bytes: ByteArray?): String = Base64.encodeToString(bytes ?: ByteArray(0), Base64.NO_WRAP)

    @JvmStatic
    fun decode(text: String?): ByteArray? = if (text == null) null else Base64.decode(text, Base64.DEFAULT)
}
