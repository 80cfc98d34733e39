/*
 * Runs when the watermark dialog is confirmed, reaching the activity through
 * listener.action.event.activity. With no watermark text it puts the original photo paths back on
 * screen. Otherwise it copies the photos into a new Photo held as markedPhotos, shows a progress
 * dialog at 0 and starts a background thread running PhotoWatermarkTask. That task gets this
 * Photo, a shared progress counter and this action.
 */
package com.qs.tool.kilomanter.ui.camera

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.qs.tool.kilomanter.R
import com.qs.tool.kilomanter.dao.Photo
import com.qs.tool.kilomanter.dialog.ProgressDialogQB
import kotlin.concurrent.thread
import kotlin.jvm.internal.Ref

/**
 * Built by QBPhotoPreviewEditListener and run as a plain function; content is the text the user
 * confirmed in the dialog.
 */
class QBPhotoPreviewConfirmAction(val listener: QBPhotoPreviewEditListener, val content: String?) : () -> Unit {

    override fun invoke() {
        updatePhotos()
    }

    private fun updatePhotos() {
        // An empty or null watermark clears markedPhotos and shows the unwatermarked photos again.
        if (content.isNullOrEmpty()) {
            //没有添加水印
            listener.action.event.activity.markedPhotos = null
            // Uses the two-image layout when contentType is 1 and cardType contains any of the
            // three listed labels; cardType must then be non-null because of the !! checks. Every
            // other case reuses photos.paths directly.
            if (listener.action.event.activity.contentType == 1 && (listener.action.event.activity.cardType!!.contains("身份证")
                        || listener.action.event.activity.cardType!!.contains("户口本(双拼)") || listener.action.event.activity.cardType!!.contains("卡证(双拼)"))) {
                // A new list, so copyPhotos and photos do not share one paths list.
                val paths: MutableList<String> = ArrayList()
                paths.addAll(listener.action.event.activity.photos!!.paths!!)
                listener.action.event.activity.copyPhotos = Photo(paths, listener.action.event.activity.photos!!.type, listener.action.event.activity.photos!!.title,
                        listener.action.event.activity.cardType
                                ?: "", 0, listener.action.event.activity.photos!!.creatTime)
                listener.action.event.activity.copyPhotos!!.paths!!.apply {
                    // Index 0 loads into iv_one and every later index loads into iv_two, so a
                    // third path also targets iv_two.
                    for (i in 0 until size) {
                        if (i == 0) {
                            Glide.with(listener.action.event.activity).load(this[i]).into(listener.action.event.activity.findViewById<ImageView>(R.id.iv_one))
                        } else {
                            Glide.with(listener.action.event.activity).load(this[i]).into(listener.action.event.activity.findViewById<ImageView>(R.id.iv_two))
                        }
                    }
                }
                listener.action.event.activity.mAdapter.setNewInstance(listener.action.event.activity.copyPhotos!!.paths)
            } else {
                listener.action.event.activity.mAdapter.setNewInstance(listener.action.event.activity.photos!!.paths)
            }
        } else {
            //添加水印
            val paths: MutableList<String> = ArrayList()
            paths.addAll(listener.action.event.activity.photos!!.paths!!)
            listener.action.event.activity.markedPhotos = Photo(paths, listener.action.event.activity.photos!!.type, listener.action.event.activity.photos!!.title,
                    listener.action.event.activity.cardType ?: "", 0, listener.action.event.activity.photos!!.creatTime)
            listener.action.event.activity.markedPhotos?.run {
                // Mutable int box shared with the background task; it starts at 0 and is shown
                // through updateProgress before the thread starts.
                val progress = Ref.IntRef()
                progress.element = 0
                // The progress dialog is created once and reused on later confirmations.
                if (listener.action.event.activity.dialogGX == null) {
                    listener.action.event.activity.dialogGX = ProgressDialogQB(listener.action.event.activity)
                }
                listener.action.event.activity.dialogGX!!.showDialog(listener.action.event.activity.supportFragmentManager)
                listener.action.event.activity.updateProgress(progress.element)

                // The thread starts at once, with PhotoWatermarkTask as its body; this is the
                // markedPhotos Photo from run.
                thread(block = PhotoWatermarkTask(this, progress, this@QBPhotoPreviewConfirmAction))
            }
        }
    }
}
