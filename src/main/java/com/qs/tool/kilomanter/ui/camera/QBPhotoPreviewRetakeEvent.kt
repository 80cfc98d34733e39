/*
 * On a retake click, hands QBPhotoPreviewRetakeAction to the activity's loadInter extension
 * instead of running it directly.
 */
package com.qs.tool.kilomanter.ui.camera

import com.qs.tool.kilomanter.ext.loadInter
import com.qs.tool.kilomanter.util.QBRxUtils

//重拍
internal class QBPhotoPreviewRetakeEvent(val activity: QBPhotoPreviewActivity) :
    QBRxUtils.OnEvent {
    override fun onEventClick() {
        activity.loadInter(QBPhotoPreviewRetakeAction(this))
    }
}
