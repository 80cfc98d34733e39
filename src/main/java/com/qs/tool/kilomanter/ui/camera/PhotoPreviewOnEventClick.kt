/*
 * Handles the preview action for content types 3, 4, 7, 8 and 9; any other type does nothing here.
 * After loadInter runs its block, it shows the progress dialog, compresses the first photo with
 * Luban, obtains a token through initOcr, Base64-encodes the compressed file and passes it under
 * the key "image" to the view model request that matches contentType. A compression error, an
 * empty token or an exception while encoding each closes the dialog.
 */
package com.qs.tool.kilomanter.ui.camera

import android.util.Base64
import com.qs.tool.kilomanter.dialog.ProgressDialogQB
import com.qs.tool.kilomanter.ext.loadInter
import com.qs.tool.kilomanter.ui.zmscan.QBOcrUtilSup
import com.qs.tool.kilomanter.util.QBFileUtils
import com.qs.tool.kilomanter.util.QBRxUtils
import java.io.File
import top.zibin.luban.Luban
import top.zibin.luban.OnCompressListener

internal class PhotoPreviewOnEventClick(
    private val activity: QBPhotoPreviewActivity,
) : QBRxUtils.OnEvent {

    override fun onEventClick() {
        loadInter(activity) {
            // This when has no else branch, so unlisted types start no request and show no dialog.
            when (activity.contentType) {
                3, 4, 7, 8, 9 -> {
                    // The dialog is created once and then reused on later clicks.
                    if (activity.dialogGX == null) {
                        activity.dialogGX = ProgressDialogQB(activity)
                    }
                    activity.dialogGX!!.showDialog(activity.supportFragmentManager)
                    // Compress the first page before it is sent for recognition
                    Luban.with(activity)
                        .load(activity.photos!!.paths!![0])
                        .ignoreBy(100)
                        .setCompressListener(object : OnCompressListener {
                            override fun onStart() {}

                            // Only the first path is sent, even when several photos are loaded.
                            override fun onSuccess(file: File) {
                                QBOcrUtilSup.initOcr(activity, null, object : QBOcrUtilSup.TokenListener {
                                    override fun onResult(token: String?) {
                                        try {
                                            // The compressed file is sent; NO_WRAP keeps the Base64
                                            // text on one line, so the request value contains no
                                            // newline characters.
                                            val encode = Base64.encode(
                                                QBFileUtils.readFileByBytes(file.path),
                                                Base64.NO_WRAP,
                                            ).toString(Charsets.UTF_8)
                                            // The request body has a single entry whose value is
                                            // the encoded image.
                                            val args = HashMap<String, String>()
                                            args["image"] = encode
                                            // With a null or empty token no request is made and
                                            // the dialog is closed.
                                            if (!token.isNullOrEmpty()) {
                                                val viewModel = activity.mViewModel
                                                // contentType holds one value, so exactly one of
                                                // these separate checks calls the view model.
                                                if (activity.contentType == 3) {
                                                    viewModel.redWine(token, args)
                                                }
                                                if (activity.contentType == 4) {
                                                    viewModel.businessLicense(token, args)
                                                }
                                                if (activity.contentType == 7) {
                                                    viewModel.carIdenty(token, args)
                                                }
                                                if (activity.contentType == 8) {
                                                    viewModel.sealIdenty(token, args)
                                                }
                                                if (activity.contentType == 9) {
                                                    viewModel.carQuality(token, args)
                                                }
                                            } else {
                                                activity.dialogGX?.dismiss()
                                            }
                                        } catch (e: Exception) {
                                            e.printStackTrace()
                                            activity.dialogGX?.dismiss()
                                        }
                                    }
                                })
                            }

                            // When compression fails, no token is requested and the dialog is
                            // closed.
                            override fun onError(e: Throwable) {
                                activity.dialogGX?.dismiss()
                            }
                        })
                        .launch()
                }
            }
        }
    }
}
