package com.qs.tool.kilomanter.dialog

import android.content.Context
import com.qs.tool.kilomanter.R

/** Tells that the picture gave no result; "我知道了" closes it and reaches the listener. */
class QBIKnowTipDialog(context: Context) : BaseDialog(context) {
    private var listener: OnClickListen? = null

    override fun getContentViewId() = R.layout.duod_dialog_tip

    /**
     * With no cancel text the cancel button is hidden; the listener runs after the dialog has
     * closed.
     */
    override fun init() = bindTip("提示", "未识别到有效信息，请重新拍摄", null, "我知道了") { listener?.onClickConfrim() }

    fun setConfirmListen(listener: OnClickListen) {
        this.listener = listener
    }

    interface OnClickListen {
        fun onClickConfrim()
    }
}
