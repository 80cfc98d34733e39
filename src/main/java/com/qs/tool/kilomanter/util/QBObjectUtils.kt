package com.qs.tool.kilomanter.util

import com.google.gson.Gson

object QBObjectUtils {
    private val EMPTY = setOf("null", "\"\"", "[]", "{}")

    /** True for null and for an empty text, list, map or array, or a bean with no field set. */
    @JvmStatic
    fun isEmpty(obj: Any?): Boolean = Gson().toJson(obj) in EMPTY
}
