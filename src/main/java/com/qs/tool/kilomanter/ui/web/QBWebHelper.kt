package com.qs.tool.kilomanter.ui.web

import android.content.Context
import android.content.Intent
import com.qs.tool.kilomanter.config.QBAppConfig

/** Opens the app's web pages. */
object QBWebHelper {
    /**
     * Shows the agreement page named [key] (e.g. "user_agreement") from [QBAppConfig.agreementUrl] under [title];
     * [type] 0 is the only kind of page the callers open.
     */
    fun showWeb(context: Context, key: String, title: String, type: Int = 0) {
        // key is appended to agreementUrl as is, with no separator or encoding added, so
        // agreementUrl must already end where key begins.
        context.startActivity(
            Intent(context, QBWebActivity::class.java)
                .putExtra("url", QBAppConfig.agreementUrl + key).putExtra("title", title)
        )
    }
}
