/*
 * Does nothing when invoked; usable wherever a no-op Function0 callback is needed.
 */
package com.qs.tool.kilomanter.ui.camera


// 空回调
internal object QBPhotoPreviewEmptyCallback : Function0<Unit> {
    override fun invoke() {
    }
}
