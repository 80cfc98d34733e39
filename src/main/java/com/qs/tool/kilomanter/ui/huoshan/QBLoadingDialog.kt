package com.qs.tool.kilomanter.ui.huoshan

import android.content.Context
import com.qs.tool.kilomanter.R
import com.qs.tool.kilomanter.dialog.BaseDialog

/** Shown while a picture is being made; the user can't close it. */
class QBLoadingDialog(context: Context) : BaseDialog(context) {

    override fun getContentViewId() = R.layout.duod_dialog_loading

    override fun setWidthScale() = 0.5f

    override fun init() = setCancelable(false)
}
