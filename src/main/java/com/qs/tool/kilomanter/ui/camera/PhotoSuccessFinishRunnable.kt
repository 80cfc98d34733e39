package com.qs.tool.kilomanter.ui.camera

internal class PhotoSuccessFinishRunnable(private val listener: PhotoLetLambdaSuccess) :
    Runnable {
    override fun run() {
        // index counts the pages handled so far, and that count is shown as the progress.
        listener.task.confirm.outer.outer.outer.outer
            .updateProgress(listener.task.index.element)
        // Finishing waits until every path has been handled, whatever order they finish in.
        if (listener.task.index.element == listener.task.photo.paths!!.size) {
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
