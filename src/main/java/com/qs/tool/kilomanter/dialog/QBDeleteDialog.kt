/*
 * Both steps fill the shared tip layout through bindTip and send confirm to the same listener's
 * onClickAgree, so the caller tells the steps apart only by which dialog it showed.
 */
package com.qs.tool.kilomanter.dialog

import android.content.Context
import com.qs.tool.kilomanter.R

/** Deregistering, asked twice: [type] 0 is the first warning, 1 the final confirmation. */
class QBDeleteDialog(context: Context, private val type: Int) : BaseDialog(context) {
    /**
     * Stays null until setSurekListen is called; confirm then only closes the dialog.
     */
    private var listener: OnClickListen? = null

    override fun getContentViewId() = R.layout.duod_dialog_tip

    /**
     * Any type other than 0 gets the final confirmation text.
     */
    override fun init() = if (type == 0) {
        bindTip("注销账号", "注销后，本机保存的文档和设置将被清除且无法恢复。", "取消", "继续注销") { listener?.onClickAgree() }
    } else {
        bindTip("再次确认", "确定要注销账号吗？", "取消", "确定注销") { listener?.onClickAgree() }
    }

    fun setSurekListen(listener: OnClickListen) {
        this.listener = listener
    }

    interface OnClickListen {
        fun onClickAgree()
    }
}
