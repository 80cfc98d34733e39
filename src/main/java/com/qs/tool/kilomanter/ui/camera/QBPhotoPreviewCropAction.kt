package com.qs.tool.kilomanter.ui.camera

/**
 * Opens the crop frame over the current page once loadInter runs it.
 */
class QBPhotoPreviewCropAction(val event: QBPhotoPreviewCropEvent) : () -> Unit {
    override fun invoke() {
        // true is passed to showCrop.
        event.activity.showCrop(true)
    }
}
