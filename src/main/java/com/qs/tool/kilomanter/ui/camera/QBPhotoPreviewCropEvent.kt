/*
 * Click handler that passes the activity and a new QBPhotoPreviewCropAction for this event to
 * loadInter.
 */
package com.qs.tool.kilomanter.ui.camera

import com.qs.tool.kilomanter.ext.loadInter
import com.qs.tool.kilomanter.util.QBRxUtils

class QBPhotoPreviewCropEvent(val activity: QBPhotoPreviewActivity) : QBRxUtils.OnEvent {

    override fun onEventClick() {
        loadInter(activity, QBPhotoPreviewCropAction(this))
    }
}
