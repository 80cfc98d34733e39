package com.qs.tool.kilomanter.ui.camera

internal class PhotoSuccessAdapterRunnable(private val listener: PhotoLetLambdaSuccess) :
    Runnable {
    /**
     * setNewInstance goes through runOnUiThread, because onSuccess is not guaranteed to run on the
     * main thread.
     */
    override fun run() {
        listener.task.confirm.outer.outer.outer.outer
            .mAdapter.setNewInstance(listener.task.confirm.outer.outer.outer.outer
                .copyPhotos!!.paths
            )
    }
}
