package com.qs.tool.kilomanter.ui.camera

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.qs.tool.kilomanter.R
import com.qs.tool.kilomanter.dao.Photo
import com.qs.tool.kilomanter.ext.readPictureDegree
import com.qs.tool.kilomanter.ext.rotateBitmap
import top.zibin.luban.OnCompressListener
import java.io.File

/**
 * Handles the compression result of page [i] of task.photo: marks it, updates the two previews for
 * two-sided cards, and counts the page in task.index.
 */
internal class PhotoWatermarkCompressListener(val task: PhotoWatermarkTask, val i: Int) :
    OnCompressListener {
    override fun onStart() {}

    @SuppressLint("CheckResult")
    override fun onSuccess(file: File) {
        val options = BitmapFactory.Options()
        // The rotation is read from the compressed file before decoding, because the decoded
        // bitmap does not carry that rotation.
        val degree: Int = readPictureDegree(file.absolutePath)
        var bitmap: Bitmap? = BitmapFactory.decodeFile(file.absolutePath, options)
        // rotateBitmap leaves a null bitmap null.
        if (degree != 0) bitmap = bitmap.rotateBitmap(degree)
        // A null bitmap skips the marking step; the page is still counted below, so the progress
        // can reach the total.
        if (bitmap != null) {
            // Passes the bitmap, the confirmed text and the page index to addWatermark.
            task.confirm.listener.action.event.activity
                .addWatermark(bitmap, task.confirm.content, i)
            // Only these two-sided card types with contentType 1 show the two previews iv_one and
            // iv_two. Index 0 goes to the first view and every other index to the second.
            if (task.confirm.listener.action.event.activity.contentType == 1 && (task.confirm.listener.action.event.activity.cardType!!.contains(
                    "身份证"
                ) || task.confirm.listener.action.event.activity.cardType!!.contains("户口本(双拼)") || task.confirm.listener.action.event.activity.cardType!!.contains(
                    "卡证(双拼)"
                ))
            ) {
                if (i == 0) {
                    // markedPhotos must already hold a path at index i.
                    Glide.with(task.confirm.listener.action.event.activity)
                        .load(task.confirm.listener.action.event.activity.markedPhotos!!.paths!![i])
                        .into(
                            task.confirm.listener.action.event.activity.findViewById<ImageView>(
                                R.id.iv_one
                            )
                        )
                } else {
                    Glide.with(task.confirm.listener.action.event.activity)
                        .load(task.confirm.listener.action.event.activity.markedPhotos!!.paths!![i])
                        .into(
                            task.confirm.listener.action.event.activity.findViewById<ImageView>(
                                R.id.iv_two
                            )
                        )
                }
                val list: MutableList<String> = ArrayList()
                list.addAll(task.confirm.listener.action.event.activity.markedPhotos!!.paths!!)
                // A new Photo with a copied list is made each time, so copyPhotos does not share
                // its list with markedPhotos.
                task.confirm.listener.action.event.activity.copyPhotos = Photo(
                    list,
                    task.confirm.listener.action.event.activity.markedPhotos!!.type,
                    task.confirm.listener.action.event.activity.markedPhotos!!.title,
                    task.confirm.listener.action.event.activity.cardType.orEmpty(),
                    0,
                    task.confirm.listener.action.event.activity.markedPhotos!!.creatTime
                )
                // The adapter is refreshed once every other path has been handled, whatever
                // order the compressions finish in.
                if (task.index.element == task.photo.paths!!.size - 1) {
                    // task.index counts the pages handled before this one. With 2 paths, the
                    // second to finish sees 1 == 2 - 1.
                    task.confirm.listener.action.event.activity.runOnUiThread(PhotoSuccessAdapterRunnable(this))
                }
            }
        }
        // Counted after the check above, so that check sees the count without this page.
        task.index.element++
        task.confirm.listener.action.event.activity
            .runOnUiThread(PhotoSuccessFinishRunnable(this))
    }

    /**
     * A failed compression leaves its page unmarked but still counts it, so dialogGX closes once
     * every page is handled.
     */
    override fun onError(e: Throwable) {
        // Counted like a success, so the count still reaches the number of paths.
        task.index.element++
        task.confirm.listener.action.event.activity
            .runOnUiThread(PhotoSuccessFinishRunnable(this))
    }
}
