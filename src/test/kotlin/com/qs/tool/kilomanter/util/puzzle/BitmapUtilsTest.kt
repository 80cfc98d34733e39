package com.qs.tool.kilomanter.util.puzzle

import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import com.qs.tool.kilomanter.util.Future
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.util.concurrent.Callable

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BitmapUtilsTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun picture(name: String, width: Int, height: Int, color: Int): Uri {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(color)
        val file = File(context.cacheDir, name)
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(file)
    }

    /** As the puzzle screen does: the join runs in Future.runAsync, whose success is heard afterwards. */
    @Test
    fun joinsPicturesTopToBottomAtTheFirstOnesWidth() {
        val uris = listOf(picture("red.png", 100, 50, Color.RED), picture("blue.png", 50, 50, Color.BLUE))
        var joined: Bitmap? = null
        var done = false
        Future.runAsync(Callable {
            BitmapUtils.puzzleUri(context, uris, object : PuzzleCallback() {
                override fun onSuccess(bitmap: Bitmap?) {
                    joined = bitmap
                }
            })
        }).onSuccess(Future.SuccessCallback<Unit> { done = true })
        val end = System.currentTimeMillis() + 5000
        while (!done && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        val result = joined!!
        assertEquals(100, result.width)
        assertEquals(150, result.height)
        assertEquals(Color.RED, result.getPixel(50, 25))
        assertEquals(Color.BLUE, result.getPixel(50, 100))
    }

    @Test
    fun aPictureThatCannotBeReadFails() {
        var error: Exception? = null
        var joined: Bitmap? = null
        BitmapUtils.puzzleUri(context, listOf(Uri.fromFile(File(context.cacheDir, "missing.png"))), object : PuzzleCallback() {
            override fun onSuccess(bitmap: Bitmap?) {
                joined = bitmap
            }

            override fun onFail(e: Exception?) {
                error = e
            }
        })
        assertNotNull(error)
        assertNull(joined)
    }
}
