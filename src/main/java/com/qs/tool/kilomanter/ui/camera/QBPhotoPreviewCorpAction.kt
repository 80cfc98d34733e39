package com.qs.tool.kilomanter.ui.camera

class QBPhotoPreviewCorpAction(val outer: QBPhotoPreviewCorpEvent) : () -> Unit {
    override fun invoke() {
        // true is passed to showCorp.
        outer.outer.showCorp(true)
    }
}
