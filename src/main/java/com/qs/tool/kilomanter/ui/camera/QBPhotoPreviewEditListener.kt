/*
 * Receives the text confirmed in the watermark dialog and passes a QBPhotoPreviewConfirmAction
 * built from it, with the activity, to loadFull.
 */
package com.qs.tool.kilomanter.ui.camera

import com.qs.tool.kilomanter.dialog.QBEditContentDialog
import com.qs.tool.kilomanter.ext.loadFull

class QBPhotoPreviewEditListener(val action: QBPhotoPreviewWatermarkAction) : QBEditContentDialog.OnClickListen {

    override fun onClickConfrim(content: String) {
        loadFull(action.event.activity, QBPhotoPreviewConfirmAction(this, content))
    }
}
