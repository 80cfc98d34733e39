/*
 * Acts on the preview activity according to its contentType. Types 0 and 1 hand the photos back to
 * the caller and close the screen, while types 2 and 5 show a progress dialog and start OCR
 * initialisation. Every piece of state is read through eventListener.activity. The OCR paths share
 * a counter that starts at zero with their init listener, so later recognition callbacks can track
 * progress. Any other contentType does nothing.
 */
package com.qs.tool.kilomanter.ui.camera

import android.content.Intent
import com.qs.tool.kilomanter.dialog.ProgressDialogQB
import com.qs.tool.kilomanter.ui.zmscan.QBOcrUtilSup
import kotlin.jvm.internal.Ref

class PreviewLoadAction(val eventListener: PreviewEventListener): () -> Unit {
    override fun invoke() {
        when (eventListener.activity.contentType) {
            0 -> {
                val intent = Intent()
                // markedPhotos takes precedence over photos when both are set.
                if (eventListener.activity.markedPhotos != null) {
                    intent.putExtra("photos", eventListener.activity.markedPhotos)
                } else {
                    intent.putExtra("photos", eventListener.activity.photos)
                }
                // Edit mode reports result code 1009 and any other mode reports 999, with the same
                // photos extra either way.
                if (eventListener.activity.isEdit) {
                    eventListener.activity.setResult(1009, intent)
                } else {
                    eventListener.activity.setResult(999, intent)
                }
                //结束这个页面
                eventListener.activity.finish()
            }
            2 -> {
                // The progress dialog is created once and kept on the activity, so the init and
                // recognition listeners can dismiss it later.
                if (eventListener.activity.dialogGX == null) {
                    eventListener.activity.dialogGX = ProgressDialogQB(eventListener.activity)
                }
                eventListener.activity.dialogGX!!.showDialog(eventListener.activity.supportFragmentManager)
                // A boxed counter is used because it is handed down to the listeners, which
                // increment it as each photo is recognised; it starts at 0 to match
                // updateProgress(0).
                val index = Ref.IntRef()
                index.element = 0
                eventListener.activity.updateProgress(0)
                QBOcrUtilSup.initOcr(eventListener.activity, PhotoPreviewOcrInitListener(this, index))
            }
            5 -> {
                if (eventListener.activity.dialogGX == null) {
                    eventListener.activity.dialogGX = ProgressDialogQB(eventListener.activity)
                }
                eventListener.activity.dialogGX!!.showDialog(eventListener.activity.supportFragmentManager)
                val index = Ref.IntRef()
                index.element = 0
                eventListener.activity.updateProgress(0)
                // Unlike type 2, this path uses PreviewOcrInitListener, whose recognition
                // callbacks end in showIdentifyTextDialog(5).
                QBOcrUtilSup.initOcr(eventListener.activity, PreviewOcrInitListener(this, index))
            }
            // Same steps as type 0: return the photos with code 1009 or 999, then finish.
            1 -> {
                val intent = Intent()
                if (eventListener.activity.markedPhotos != null) {
                    intent.putExtra("photos", eventListener.activity.markedPhotos)
                } else {
                    intent.putExtra("photos", eventListener.activity.photos)
                }
                if (eventListener.activity.isEdit) {
                    eventListener.activity.setResult(1009, intent)
                } else {
                    eventListener.activity.setResult(999, intent)
                }
                //结束这个页面
                eventListener.activity.finish()
            }
        }
    }
}
