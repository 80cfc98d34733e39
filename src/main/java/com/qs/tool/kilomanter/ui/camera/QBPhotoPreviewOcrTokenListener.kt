/*
 * Runs once an OCR token arrives. It Base64-encodes the first photo's bytes with NO_WRAP, puts
 * them under the "image" key and sends them with the token to a view-model request chosen by
 * contentType. Exceptions are printed and close the progress dialog.
 */
package com.qs.tool.kilomanter.ui.camera

import android.util.Base64
import com.qs.tool.kilomanter.ui.zmscan.QBOcrUtilSup
import com.qs.tool.kilomanter.util.QBFileUtils

class QBPhotoPreviewOcrTokenListener(val activity: QBPhotoPreviewActivity) : QBOcrUtilSup.TokenListener {

    override fun onResult(token: String?) {
        try {
            //地址
            val paths = activity.photos!!.paths!!
            val imgBase64 = String(Base64.encode(QBFileUtils.readFileByBytes(paths[0]), Base64.NO_WRAP))
            val hashMap: HashMap<String, String> = HashMap()
            hashMap["image"] = imgBase64
            // With no token, no request is made and the progress dialog is closed.
            if (!token.isNullOrEmpty()) {
                // Content types other than 3, 7, 8 and 9 send no request and leave dialogGX open.
                when (activity.contentType) {
                    3 ->//酒
                        activity.mViewModel.redWine(token!!, hashMap)
                    7 ->//车牌
                        activity.mViewModel.carIdenty(token!!, hashMap)
                    8 ->//印章
                        activity.mViewModel.sealIdenty(token!!, hashMap)
                    9 ->//车
                        activity.mViewModel.carQuality(token!!, hashMap)
                }
            } else {
                activity.dialogGX?.dismiss()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            activity.dialogGX?.dismiss()
        }
    }
}
