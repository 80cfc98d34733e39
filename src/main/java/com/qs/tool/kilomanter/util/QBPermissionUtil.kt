package com.qs.tool.kilomanter.util

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.core.content.ContextCompat

object QBPermissionUtil {

    /** Whether every one of [permissions] is granted. */
    @JvmStatic
    fun isGran(permissions: Array<String>, activity: Activity): Boolean = permissions.all {
        // An empty array counts as all granted.
        ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED
    }

    /** Opens the system settings page of this app, where its permissions are granted. */
    @JvmStatic
    fun GoToSetting(activity: Activity) {
        // The user grants permissions on that page, so they must be checked again on return.
        activity.startActivity(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.packageName, null))
        )
    }
}
