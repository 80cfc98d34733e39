/*
 * Draws a bitmap scaled to fit and centred, lets a touch drag out a rectangle in view coordinates,
 * and maps that rectangle back to bitmap pixels in crop. shown is the single mapping used by both
 * drawing and cropping, so they agree while the view size stays the same. Setting a new bitmap
 * clears the frame.
 */
package com.qs.tool.kilomanter.ui.camera

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * A page with a crop frame that a finger drags out from corner to corner; [crop] gives the part of the page inside
 * the frame (the whole page while there is no frame).
 */
class QBCropView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    /**
     * Held in view coordinates, not bitmap pixels; empty means no crop has been chosen yet.
     */
    private val frame = RectF()
    private var startX = 0f
    private var startY = 0f
    private val paint = Paint().apply {
        style = Paint.Style.STROKE
        strokeWidth = 4f
        color = Color.GREEN
    }

    var bitmap: Bitmap? = null
        set(value) {
            field = value
            frame.setEmpty()
            invalidate()
        }

    /** Where the page is drawn: centred, as large as fits. */
    private fun shown(page: Bitmap): RectF {
        // Example: a 1000x1000 view with a 2000x1000 page gives scale min(0.5, 1.0) = 0.5, so the
        // page is drawn 1000x500 with top = (1000-500)/2 = 250.
        val scale = minOf(width.toFloat() / page.width, height.toFloat() / page.height)
        val left = (width - page.width * scale) / 2
        val top = (height - page.height * scale) / 2
        return RectF(left, top, left + page.width * scale, top + page.height * scale)
    }

    override fun onDraw(canvas: Canvas) {
        val page = bitmap ?: return
        canvas.drawBitmap(page, null, shown(page), null)
        if (!frame.isEmpty) canvas.drawRect(frame, paint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN) {
            startX = event.x
            startY = event.y
        } else {
            // Every move or up event rebuilds the frame from the down point; min and max keep left
            // below right and top below bottom, whatever the drag direction.
            frame.set(minOf(startX, event.x), minOf(startY, event.y), maxOf(startX, event.x), maxOf(startY, event.y))
            invalidate()
        }
        return true
    }

    fun crop(): Bitmap? {
        val page = bitmap ?: return null
        val area = shown(page)
        val box = RectF(frame)
        // intersect clips box to the drawn page in place; a frame lying wholly outside the page
        // gives the whole page back.
        if (box.isEmpty || !box.intersect(area)) return page
        // Width alone is enough because the drawing keeps the aspect ratio. Example: a page 2000
        // wide drawn 1000 wide gives 2, so a box left of 300 with area left 0 maps to pixel 600.
        val scale = page.width / area.width()
        val left = ((box.left - area.left) * scale).toInt().coerceIn(0, page.width - 1)
        val top = ((box.top - area.top) * scale).toInt().coerceIn(0, page.height - 1)
        // The lower bounds of left+1 and top+1 keep the cut at least one pixel wide and high, so
        // createBitmap never gets a zero size.
        val right = ((box.right - area.left) * scale).toInt().coerceIn(left + 1, page.width)
        val bottom = ((box.bottom - area.top) * scale).toInt().coerceIn(top + 1, page.height)
        return Bitmap.createBitmap(page, left, top, right - left, bottom - top)
    }
}
