/*
 * Click handler that opens a QBTextDCDialog for export, wired to QBPhotoPreviewExportListener.
 */
package com.qs.tool.kilomanter.ui.camera

import com.qs.tool.kilomanter.dialog.QBTextDCDialog
import com.qs.tool.kilomanter.util.QBRxUtils

class QBPhotoPreviewExportEvent(val activity: QBPhotoPreviewActivity) : QBRxUtils.OnEvent {

    override fun onEventClick() {
        // Nothing opens when photos is null; the dialog gets the current time and the photos'
        // qrtext.
        activity.photos?.run {
            QBTextDCDialog(activity, System.currentTimeMillis(), qrtext).apply {
                setOnSelectButtonListener(QBPhotoPreviewExportListener(this@QBPhotoPreviewExportEvent))
                show()
            }
        }
    }
}
