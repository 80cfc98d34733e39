package com.qs.tool.kilomanter.ui.camera

import com.qs.tool.kilomanter.dialog.QBEditContentDialog

class QBPhotoPreviewWatermarkAction(val outer: QBPhotoPreviewWatermarkEvent) : () -> Unit {

    override fun invoke() {
        showWatermarkDialog()
    }

    private fun showWatermarkDialog() {
        // The edit dialog is created once and reused, but its confirm listener is replaced on
        // every show.
        if (outer.outer.editContentDialog == null) {
            outer.outer.editContentDialog = QBEditContentDialog(outer.outer, "添加水印", "请输入30字以下水印内容")
        }
        outer.outer.editContentDialog?.run {
            setConfirmListen(QBPhotoPreviewEditListener(this@QBPhotoPreviewWatermarkAction))
            show()
        }
    }
}
