package com.qs.tool.kilomanter.dialog

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.qs.tool.kilomanter.R

/** A newer version: "立即更新" opens its download address; a version that must be installed can't be put off. */
class QBNewVersionDialog(
    context: Context,
    private val versionId: String,
    private val versionBody: String,
    private val downloadUrl: String,
    private val mustUpdate: Boolean
) : BaseDialog(context) {

    override fun getContentViewId() = R.layout.duod_dialog_tip

    override fun init() {
        // A required update can't be closed by back press, and its cancel button is hidden.
        setCancelable(!mustUpdate)
        bindTip("发现新版本 V$versionId", versionBody, if (mustUpdate) null else "以后再说", "立即更新") {
            // NEW_TASK lets the start work even when the dialog's context is not an Activity.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}
