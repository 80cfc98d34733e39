/*
 * Hands files to other apps. Each entry point turns files into content URIs from the app's
 * FileProvider and wraps them in a view intent or a share chooser. It then passes the intent to
 * start, which adds read-permission and new-task flags and shows a short toast when no app can
 * take it.
 */
package com.qs.tool.kilomanter.ui.zmscan

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import com.qs.tool.kilomanter.util.QBToastUtils
import java.io.File

/** Hands files to other apps: a PDF to a viewer, one or several files to a share target. */
object QBShareFileScan {

    /**
     * setDataAndType is needed because a separate setType call would clear the data URI.
     */
    @JvmStatic
    fun openPdfByApp(context: Context, file: File) =
        start(context, Intent(Intent.ACTION_VIEW).setDataAndType(uri(context, file), "application/pdf"))

    @JvmStatic
    fun openFileByApp(context: Context, file: File) = start(
        context, Intent.createChooser(
            Intent(Intent.ACTION_SEND).setType(mime(file)).putExtra(Intent.EXTRA_STREAM, uri(context, file))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), "分享"
        )
    )

    @JvmStatic
    fun openFileByApp(context: Context, files: ArrayList<File>) = start(
        context, Intent.createChooser(
            Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(files.map { uri(context, it) }))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), "分享"
        )
    )

    /**
     * getUriForFile throws IllegalArgumentException for a file outside the provider's configured
     * paths.
     */
    private fun uri(context: Context, file: File): Uri =
        FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)

    private fun mime(file: File) =
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase()) ?: "*/*"

    private fun start(context: Context, intent: Intent) {
        // NEW_TASK lets a context that is not an Activity start the screen.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            QBToastUtils.showShort("没有可以打开该文件的应用")
        }
    }
}
