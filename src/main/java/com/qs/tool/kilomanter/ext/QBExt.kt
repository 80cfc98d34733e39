package com.qs.tool.kilomanter.ext

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Matrix
import android.view.View
import android.view.ViewGroup
import androidx.exifinterface.media.ExifInterface
import com.qs.tool.kilomanter.util.QBRxUtils

/*
 * The ad gates: an interstitial (loadInter), a full-screen video (loadFull), a rewarded video (loadAppReward) and a
 * native ad (loadGGNative) each run their block once the ad is over. No ad service is built into this app, so the
 * block runs at once and no ad is shown.
 */

fun loadInter(activity: Activity, block: () -> Unit) = block()

/**
 * Both forms compile to loadInter(Activity, Function0), so the extension needs another JVM name.
 */
@JvmName("loadInterExt")
fun Activity.loadInter(block: () -> Unit) = loadInter(this, block)

fun loadFull(activity: Activity, block: () -> Unit) = block()

@JvmName("loadFullExt")
fun Activity.loadFull(block: () -> Unit) = loadFull(this, block)

fun loadAppReward(activity: Activity, block: () -> Unit) = block()

@JvmName("loadAppRewardExt")
fun Activity.loadAppReward(block: () -> Unit) = loadAppReward(this, block)

/** The native ad would go into [container]; without an ad service the container stays as it is. */
fun loadGGNative(activity: Activity, container: ViewGroup?, block: () -> Unit) = block()

/** A click handler that ignores repeated taps, like [QBRxUtils.doubleClick]. */
fun click(view: View, block: () -> Unit) = QBRxUtils.doubleClick(view, object : QBRxUtils.OnEvent {
    override fun onEventClick() = block()
})

/** The rotation (0, 90, 180 or 270) that the picture's EXIF orientation asks for. */
fun readPictureDegree(path: String): Int = try {
    // A missing tag reads as normal; mirrored and transposed orientations give 0 too.
    when (ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
        ExifInterface.ORIENTATION_ROTATE_90 -> 90
        ExifInterface.ORIENTATION_ROTATE_180 -> 180
        ExifInterface.ORIENTATION_ROTATE_270 -> 270
        else -> 0
    }
} catch (e: Exception) {
    // An unreadable or non-JPEG file gives 0.
    0
}

/** A copy turned clockwise by [degree]; null stays null. */
fun Bitmap?.rotateBitmap(degree: Int): Bitmap? {
    if (this == null) return null
    val matrix = Matrix()
    matrix.postRotate(degree.toFloat())
    // Filtering smooths the turn. At 90 or 270 degrees width and height swap: 400x300 becomes
    // 300x400.
    return Bitmap.createBitmap(this, 0, 0, width, height, matrix, true)
}
