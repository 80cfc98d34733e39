/*
 * Handles a QBRxUtils click event by passing a new PreviewLoadAction built from this listener to
 * the activity's loadInter.
 */
package com.qs.tool.kilomanter.ui.camera

import com.qs.tool.kilomanter.ext.loadInter
import com.qs.tool.kilomanter.util.QBRxUtils

class PreviewEventListener(val activity: QBPhotoPreviewActivity): QBRxUtils.OnEvent {

    override fun onEventClick() {
        activity.loadInter(PreviewLoadAction(this))
    }
}
