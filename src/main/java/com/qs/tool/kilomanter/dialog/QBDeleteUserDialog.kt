/*
 * Fills the shared tip layout with the revoke text through bindTip; confirm closes the dialog and
 * then calls onClickSure.
 */
package com.qs.tool.kilomanter.dialog

import android.content.Context
import com.qs.tool.kilomanter.R

/** Revoking the agreement to the user agreement and privacy policy. */
class QBDeleteUserDialog(context: Context) : BaseDialog(context) {
    /**
     * Stays null until setSureListen is called; confirm then only closes the dialog.
     */
    private var listener: OnClickListen? = null

    override fun getContentViewId() = R.layout.duod_dialog_tip

    override fun init() = bindTip(
        "撤销协议", "撤销同意《用户协议》和《隐私政策》后，将清除本机数据并退出应用。", "取消", "确定撤销"
    ) { listener?.onClickSure() }

    fun setSureListen(listener: OnClickListen) {
        this.listener = listener
    }

    interface OnClickListen {
        fun onClickSure()
    }
}
