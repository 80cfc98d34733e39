package com.qs.tool.kilomanter.util

object QBAppSizeUtils {
    /** Whether version [remote] is newer than [local], comparing dotted numbers part by part ("1.10" > "1.9"). */
    @JvmStatic
    fun isUpdata(local: String, remote: String): Boolean {
        // Non-numeric parts count as 0, so "1.0.beta" equals "1.0".
        val a = local.split(".").map { it.trim().toIntOrNull() ?: 0 }
        val b = remote.split(".").map { it.trim().toIntOrNull() ?: 0 }
        // Missing parts count as 0: "1.2" and "1.2.0" are equal, which is no update.
        for (i in 0 until maxOf(a.size, b.size)) {
            val x = a.getOrElse(i) { 0 }
            val y = b.getOrElse(i) { 0 }
            if (x != y) return y > x
        }
        return false
    }
}
