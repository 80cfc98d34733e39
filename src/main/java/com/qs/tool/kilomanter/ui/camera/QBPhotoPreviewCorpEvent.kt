package com.qs.tool.kilomanter.ui.camera

import com.qs.tool.kilomanter.ext.loadInter
import com.qs.tool.kilomanter.util.QBRxUtils

class QBPhotoPreviewCorpEvent(val outer: QBPhotoPreviewActivity) : QBRxUtils.OnEvent {

    override fun onEventClick() {
        // Cropping opens only through loadInter.
        loadInter(outer, QBPhotoPreviewCorpAction(this))
    }
}
