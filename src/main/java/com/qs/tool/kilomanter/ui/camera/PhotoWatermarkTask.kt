/*
 * Launches one Luban compression per photo path, giving each listener its path's position and the
 * shared index counter it increments when done.
 */
package com.qs.tool.kilomanter.ui.camera

import com.qs.tool.kilomanter.dao.Photo
import kotlin.jvm.internal.Ref
import top.zibin.luban.Luban

internal class PhotoWatermarkTask(
    val photo: Photo,
    val index: Ref.IntRef,
    val confirm: QBPhotoPreviewConfirmAction
) : Function0<Unit> {
    override fun invoke() {
        // Compressions can finish in any order, so listeners count through index.
        for (i in photo.paths!!.indices) {
            Luban.with(confirm.listener.action.event.activity)
                .load(photo.paths!![i])
                .ignoreBy(100)
                .setCompressListener(PhotoWatermarkCompressListener(this, i))
                .launch()
        }
    }
}
