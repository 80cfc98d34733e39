/*
 * Fills the shared tip layout with a failure title and text, passing null for the cancel label and
 * an empty confirm action.
 */
package com.qs.tool.kilomanter.ui.huoshan

import android.content.Context
import com.qs.tool.kilomanter.R
import com.qs.tool.kilomanter.dialog.BaseDialog
import com.qs.tool.kilomanter.dialog.bindTip

/** Tells that making the picture failed. */
class QBRXMHFailDialog(context: Context) : BaseDialog(context) {

    override fun getContentViewId() = R.layout.duod_dialog_tip

    override fun init() = bindTip("合成失败", "图像合成失败，请检查网络后重试。", null, "我知道了") {}
}
