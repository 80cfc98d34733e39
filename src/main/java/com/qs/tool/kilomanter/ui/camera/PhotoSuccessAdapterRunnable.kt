/*
 * Runs on the UI thread to show copyPhotos' paths in the activity's adapter; copyPhotos must
 * already be set.
 */
package com.qs.tool.kilomanter.ui.camera

internal class PhotoSuccessAdapterRunnable(private val listener: PhotoWatermarkCompressListener) :
    Runnable {
    override fun run() {
        listener.task.confirm.listener.action.event.activity
            .mAdapter.setNewInstance(listener.task.confirm.listener.action.event.activity
                .copyPhotos!!.paths
            )
    }
}
