package com.qs.tool.kilomanter.ui.camera

import com.qs.tool.kilomanter.dialog.QBTextDCDialog
import com.qs.tool.kilomanter.util.QBRxUtils

class QBPhotoPreviewExportEvent(val outer: QBPhotoPreviewActivity) : QBRxUtils.OnEvent {

    override fun onEventClick() {
        // Does nothing when no photos are loaded.
        outer.photos?.run {
            // The current time and the photos' qrtext are passed to the export dialog.
            QBTextDCDialog(outer, System.currentTimeMillis(), qrtext).apply {
                setOnSelectButtonListener(QBPhotoPreviewExportListener(this@QBPhotoPreviewExportEvent))
                show()
            }
        }
    }
}
