package com.qs.tool.kilomanter.util

import android.content.Context
import android.media.MediaScannerConnection
import java.io.File

object QBMediaScannerConnectionUtils {
    /** Has the media scanner pick up [file], so the gallery shows it. */
    @JvmStatic
    fun refresh(context: Context, file: File) {
        // A null MIME type lets the scanner infer it from the extension; with no callback,
        // completion is not reported.
        MediaScannerConnection.scanFile(context, arrayOf(file.absolutePath), null, null)
    }
}
