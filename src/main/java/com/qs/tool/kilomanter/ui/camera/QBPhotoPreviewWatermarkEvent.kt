/*
 * Click handler that passes the activity and a new QBPhotoPreviewWatermarkAction for this event to
 * loadInter.
 */
package com.qs.tool.kilomanter.ui.camera

import com.qs.tool.kilomanter.ext.loadInter
import com.qs.tool.kilomanter.util.QBRxUtils

class QBPhotoPreviewWatermarkEvent(val activity: QBPhotoPreviewActivity) : QBRxUtils.OnEvent {

    override fun onEventClick() {
        loadInter(activity, QBPhotoPreviewWatermarkAction(this))
    }
}
