/*
 * Reports, through ConnectivityManager's active network info, whether a connection is up; no
 * active network gives false.
 */
package com.qs.tool.kilomanter.util

import android.content.Context
import android.net.ConnectivityManager

/** Whether a network connection is up. */
fun Context.isInternetAvailable(): Boolean {
    val manager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    return manager.activeNetworkInfo?.isConnected == true
}
