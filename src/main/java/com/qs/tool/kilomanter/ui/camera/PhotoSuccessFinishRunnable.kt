package com.qs.tool.kilomanter.ui.camera

internal class PhotoSuccessFinishRunnable(private val listener: PhotoLetLambdaSuccess) :
    Runnable {
    override fun run() {
        // index counts the successful results so far, and that count is shown as the progress.
        listener.task.confirm.outer.outer.outer.outer
            .updateProgress(listener.task.index.element)
        // Finishing is tied to the last path index, so dialogGX can close while other compressions
        // are still running.
        if (listener.i == listener.task.photo.paths!!.size - 1) {
            if (listener.task.confirm.outer.outer.outer.outer
                    .dialogGX != null
            ) listener.task.confirm.outer.outer.outer.outer.dialogGX!!
                .dismiss()
            listener.task.confirm.outer.outer.outer.outer
                .mAdapter.setNewInstance((listener.task.confirm.outer.outer.outer
                    .outer.marketPhotos!!.paths)
            )
        }
    }
}
