package com.qs.tool.kilomanter.util.puzzle

import android.graphics.Bitmap

/** Hears how joining pictures went; both methods may be called off the main thread. */
open class PuzzleCallback {
    /**
     * Open, with empty bodies, so callers override only what they need.
     */
    open fun onSuccess(bitmap: Bitmap?) {}

    open fun onFail(e: Exception?) {}
}
