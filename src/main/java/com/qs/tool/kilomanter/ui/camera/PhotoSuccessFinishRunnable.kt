package com.qs.tool.kilomanter.ui.camera

internal class PhotoSuccessFinishRunnable(private val listener: PhotoWatermarkCompressListener) :
    Runnable {
    override fun run() {
        // index counts the pages handled so far, and that count is shown as the progress.
        listener.task.confirm.listener.action.event.activity
            .updateProgress(listener.task.index.element)
        // Finishing waits until every path has been handled, whatever order they finish in.
        if (listener.task.index.element == listener.task.photo.paths!!.size) {
            if (listener.task.confirm.listener.action.event.activity
                    .dialogGX != null
            ) listener.task.confirm.listener.action.event.activity.dialogGX!!
                .dismiss()
            listener.task.confirm.listener.action.event.activity
                .mAdapter.setNewInstance((listener.task.confirm.listener.action.event.activity.markedPhotos!!.paths)
            )
        }
    }
}
