package com.qs.tool.kilomanter.ui.camera

import com.qs.tool.kilomanter.dialog.QBEditContentDialog
import com.qs.tool.kilomanter.ext.loadFull

class QBPhotoPreviewEditListener(val outer: QBPhotoPreviewWatermarkAction) : QBEditContentDialog.OnClickListen {

    /**
     * Runs the confirm action through loadFull, passing the entered text, which may be empty.
     */
    override fun onClickConfrim(content: String) {
        loadFull(outer.outer.outer, QBPhotoPreviewConfirmAction(this, content))
    }
}
