/*
 * Handles the export dialog's confirm callback by showing a success toast and opening the file
 * with QBShareFileScan.openPdfByApp.
 */
package com.qs.tool.kilomanter.ui.camera

import android.widget.Toast
import com.qs.tool.kilomanter.dialog.QBTextDCDialog
import com.qs.tool.kilomanter.ui.zmscan.QBShareFileScan
import java.io.File

class QBPhotoPreviewExportListener(val event: QBPhotoPreviewExportEvent) : QBTextDCDialog.OnSelectButtonListener {

    override fun sure(path: String) {
        path.run {
            // An empty path does nothing: no toast and no file opened.
            if (isNotEmpty()) {
                Toast.makeText(event.activity.application, "导出成功!", Toast.LENGTH_SHORT).show()
                QBShareFileScan.openPdfByApp(event.activity, File(this))
            }
        }
    }
}
