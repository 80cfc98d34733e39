/*
 * Reads the app's version name from the package manager, giving an empty string when none is
 * declared.
 */
package com.qs.tool.kilomanter.util

import com.qs.tool.kilomanter.QBApplication

object QBAppUtils {
    /** The installed version name, e.g. "1.0.0". */
    @JvmStatic
    fun getAppVersionName(): String {
        val app = QBApplication.instance
        return app.packageManager.getPackageInfo(app.packageName, 0).versionName.orEmpty()
    }
}
