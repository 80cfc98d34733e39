/*
 * Once OCR initialisation reports back, starts recognition of every photo path on the preview
 * activity, giving each its own PreviewRecognizeListener that shares this object's counter.
 */
package com.qs.tool.kilomanter.ui.camera

import com.qs.tool.kilomanter.bean.WordsResultBean
import com.qs.tool.kilomanter.ui.zmscan.QBOcrUtilSup
import com.qs.tool.kilomanter.ui.zmscan.QBRecognizeService
import kotlin.jvm.internal.Ref

class PreviewOcrInitListener(val action: PreviewLoadAction, val index: Ref.IntRef): QBOcrUtilSup.InitListener {

    override fun onResult(result: Boolean?) {
        // The result list is reset before any request is sent, so every recognition callback
        // appends to a fresh list.
        action.eventListener.activity.identifyText = mutableListOf<WordsResultBean>()
        // On false or null nothing is sent, so the progress dialog is closed.
        if(result == true){
            // photos and its paths must be non-null here or the !! throws; an empty paths list
            // sends no request.
            for (i in action.eventListener.activity.photos!!.paths!!.indices) {
                QBRecognizeService.recExampleDoc(action.eventListener.activity,
                    action.eventListener.activity.photos!!.paths!![i], PreviewRecognizeListener(this))
            }
        }else{
            action.eventListener.activity.dialogGX?.dismiss()
        }
    }
}
