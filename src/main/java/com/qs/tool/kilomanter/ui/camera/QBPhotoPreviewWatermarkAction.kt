/*
 * Shows the watermark text dialog, which is created on the activity once and then reused. Each
 * showing attaches a fresh QBPhotoPreviewEditListener, so confirming leads on to
 * QBPhotoPreviewConfirmAction.
 */
package com.qs.tool.kilomanter.ui.camera

import com.qs.tool.kilomanter.dialog.QBEditContentDialog

class QBPhotoPreviewWatermarkAction(val event: QBPhotoPreviewWatermarkEvent) : () -> Unit {

    override fun invoke() {
        showWatermarkDialog()
    }

    private fun showWatermarkDialog() {
        if (event.activity.editContentDialog == null) {
            event.activity.editContentDialog = QBEditContentDialog(event.activity, "添加水印", "请输入30字以下水印内容")
        }
        event.activity.editContentDialog?.run {
            setConfirmListen(QBPhotoPreviewEditListener(this@QBPhotoPreviewWatermarkAction))
            show()
        }
    }
}
