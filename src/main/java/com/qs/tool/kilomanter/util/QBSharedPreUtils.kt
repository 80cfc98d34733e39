/*
 * Keeps lists as Gson JSON strings in a private SharedPreferences file, one entry per tag, reached
 * through one shared instance. Writing replaces a tag's whole list.
 */
package com.qs.tool.kilomanter.util

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.qs.tool.kilomanter.QBApplication

/** Lists kept as JSON in SharedPreferences, by tag (e.g. "templates": the saved pictures, newest first). */
class QBSharedPreUtils private constructor() {
    private val prefs get() = QBApplication.instance.getSharedPreferences("shared_pre", Context.MODE_PRIVATE)

    fun <T> getDataList(tag: String): MutableList<T>? {
        // A tag that was never written, or was removed, gives null rather than an empty list.
        val json = prefs.getString(tag, null) ?: return null
        return Gson().fromJson(json, object : TypeToken<MutableList<T>>() {}.type)
    }

    fun <T> setDataList(tag: String, list: List<T>) {
        // apply saves in the background; a read right after already sees the new list.
        prefs.edit().putString(tag, Gson().toJson(list)).apply()
    }

    fun remove(tag: String) {
        prefs.edit().remove(tag).apply()
    }

    companion object {
        private val instance = QBSharedPreUtils()

        @JvmStatic
        fun getInstance() = instance
    }
}
