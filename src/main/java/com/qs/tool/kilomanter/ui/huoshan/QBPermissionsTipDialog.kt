/*
 * Fills the shared tip layout with a permission title, a reason and two button labels. Confirm
 * calls the listener's sure(), and nothing else happens when no listener is set.
 */
package com.qs.tool.kilomanter.ui.huoshan

import android.content.Context
import com.qs.tool.kilomanter.R
import com.qs.tool.kilomanter.dialog.BaseDialog
import com.qs.tool.kilomanter.dialog.bindTip

/** Explains why a permission is needed ([type] 1: the camera, 2: storage); confirm reaches the listener. */
class QBPermissionsTipDialog(context: Context, private val type: Int = 2) : BaseDialog(context) {
    /**
     * The confirm lambda reads this field at tap time, so the listener may be set after the dialog
     * is built.
     */
    private var listener: OnSelectQuitListener? = null

    override fun getContentViewId() = R.layout.duod_dialog_tip

    /**
     * Any type other than 1 gets the storage wording.
     */
    override fun init() = bindTip(
        "权限申请",
        if (type == 1) "拍照需要相机权限，请允许使用相机。" else "选择和保存图片需要存储权限，请允许访问存储。",
        "取消", "去开启"
    ) { listener?.sure() }

    fun setOnSelectButtonListener(listener: OnSelectQuitListener) {
        this.listener = listener
    }

    interface OnSelectQuitListener {
        fun sure()
    }
}
