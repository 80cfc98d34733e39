/*
 * Stores Booleans, Ints and any other value (as its text) in one private SharedPreferences file.
 * Booleans and Ints are read back with false and 0 as defaults.
 */
package com.qs.tool.kilomanter.util

import android.content.Context
import com.qs.tool.kilomanter.QBApplication

/** The app's key-value store, kept in SharedPreferences (MMKV's native library cannot load here). */
object QBMmkvUtil {
    /**
     * The file is fetched through QBApplication.instance on every access, so that instance must be
     * set before first use.
     */
    private val prefs get() = QBApplication.instance.getSharedPreferences("mmkv", Context.MODE_PRIVATE)

    @JvmStatic
    fun set(key: String, value: Any) {
        val editor = prefs.edit()
        when (value) {
            is Boolean -> editor.putBoolean(key, value)
            is Int -> editor.putInt(key, value)
            else -> editor.putString(key, value.toString())
        }
        editor.apply()
    }

    @JvmStatic
    fun getBoolean(key: String): Boolean = prefs.getBoolean(key, false)

    /**
     * Works only for keys stored as an Int.
     */
    @JvmStatic
    fun getInt(key: String): Int = prefs.getInt(key, 0)
}
