package com.qs.tool.kilomanter.util.puzzle

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri

object BitmapUtils {

    /**
     * Joins the pictures top to bottom into one long picture, each scaled to the first one's width, and hands it to
     * [callback] before returning. A picture that cannot be read, or too little memory, goes to onFail.
     */
    @JvmStatic
    fun puzzleUri(context: Context, uris: List<Uri>, callback: PuzzleCallback) {
        try {
            // Every picture is decoded at full size before drawing, so memory grows with their
            // total pixels.
            val pictures = uris.map { uri ->
                context.contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it) }
                    ?: throw IllegalArgumentException("cannot read $uri")
            }
            require(pictures.isNotEmpty()) { "no pictures" }
            val width = pictures[0].width
            // Keeps each aspect ratio at the first width: 500×1000 under a 1000-wide first becomes
            // 1000×2000. Integer division rounds down.
            val heights = pictures.map { it.height * width / it.width }
            val result = Bitmap.createBitmap(width, heights.sum(), Bitmap.Config.ARGB_8888)
            val canvas = Canvas(result)
            // White shows through transparent areas.
            canvas.drawColor(Color.WHITE)
            var top = 0
            pictures.forEachIndexed { i, picture ->
                canvas.drawBitmap(picture, null, Rect(0, top, width, top + heights[i]), null)
                top += heights[i]
            }
            callback.onSuccess(result)
        } catch (e: Exception) {
            callback.onFail(e)
        } catch (e: OutOfMemoryError) {
            callback.onFail(RuntimeException(e))
        }
    }
}
