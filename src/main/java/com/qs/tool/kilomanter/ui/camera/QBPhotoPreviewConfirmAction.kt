package com.qs.tool.kilomanter.ui.camera

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.qs.tool.kilomanter.R
import com.qs.tool.kilomanter.dao.Photo
import com.qs.tool.kilomanter.dialog.ProgressDialogQB
import kotlin.concurrent.thread
import kotlin.jvm.internal.Ref

class QBPhotoPreviewConfirmAction(val outer: QBPhotoPreviewEditListener, val content: String?) : () -> Unit {

    override fun invoke() {
        updatePhotos()
    }

    private fun updatePhotos() {
        // An empty or null watermark clears marketPhotos and shows the unwatermarked photos again.
        if (content.isNullOrEmpty()) {
            //没有添加水印
            outer.outer.outer.outer.marketPhotos = null
            // Only contentType 1 with an ID card or double-page card type gets a fresh copy bound
            // to the two image views.
            if (outer.outer.outer.outer.contentType == 1 && (outer.outer.outer.outer.cardType!!.contains("身份证")
                        || outer.outer.outer.outer.cardType!!.contains("户口本(双拼)") || outer.outer.outer.outer.cardType!!.contains("卡证(双拼)"))) {
                val paths: MutableList<String> = ArrayList()
                // Copying into a new list keeps later changes to copyPhotos from altering
                // photos.paths.
                paths.addAll(outer.outer.outer.outer.photos!!.paths!!)
                outer.outer.outer.outer.copyPhotos = Photo(paths, outer.outer.outer.outer.photos!!.type, outer.outer.outer.outer.photos!!.title,
                        outer.outer.outer.outer.cardType
                                ?: "", 0, outer.outer.outer.outer.photos!!.creatTime)
                outer.outer.outer.outer.copyPhotos!!.paths!!.apply {
                    for (i in 0 until size) {
                        // Index 0 goes to iv_one and every later index to iv_two, so with more
                        // than two paths the last one is what iv_two shows.
                        if (i == 0) {
                            Glide.with(outer.outer.outer.outer).load(this[i]).into(outer.outer.outer.outer.findViewById<ImageView>(R.id.iv_one))
                        } else {
                            Glide.with(outer.outer.outer.outer).load(this[i]).into(outer.outer.outer.outer.findViewById<ImageView>(R.id.iv_two))
                        }
                    }
                }
                outer.outer.outer.outer.mAdapter.setNewInstance(outer.outer.outer.outer.copyPhotos!!.paths)
            } else {
                outer.outer.outer.outer.mAdapter.setNewInstance(outer.outer.outer.outer.photos!!.paths)
            }
        } else {
            //添加水印
            val paths: MutableList<String> = ArrayList()
            // The watermark result is built on a copy so the source paths in photos stay
            // unchanged.
            paths.addAll(outer.outer.outer.outer.photos!!.paths!!)
            outer.outer.outer.outer.marketPhotos = Photo(paths, outer.outer.outer.outer.photos!!.type, outer.outer.outer.outer.photos!!.title,
                    outer.outer.outer.outer.cardType ?: "", 0, outer.outer.outer.outer.photos!!.creatTime)
            outer.outer.outer.outer.marketPhotos?.run {
                val progress = Ref.IntRef()
                progress.element = 0
                // The progress dialog is created once and reused on later confirms.
                if (outer.outer.outer.outer.dialogGX == null) {
                    outer.outer.outer.outer.dialogGX = ProgressDialogQB(outer.outer.outer.outer)
                }
                outer.outer.outer.outer.dialogGX!!.showDialog(outer.outer.outer.outer.supportFragmentManager)
                // Progress starts at 0 before the worker thread begins.
                outer.outer.outer.outer.updateProgress(progress.element)

                // The work runs off the main thread, and progress is shared through the IntRef.
                thread(block = PhotoLetLambda(this, progress, this@QBPhotoPreviewConfirmAction))
            }
        }
    }
}
