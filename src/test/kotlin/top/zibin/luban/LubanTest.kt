package top.zibin.luban

import android.graphics.BitmapFactory
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.io.File
import java.util.Random
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class LubanTest {
    private val context = RuntimeEnvironment.getApplication()

    /** A JPEG of random pixels, so that it stays large. */
    private fun picture(name: String, width: Int, height: Int): File {
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        val random = Random(1)
        for (y in 0 until height) for (x in 0 until width) image.setRGB(x, y, random.nextInt())
        return File(context.cacheDir, name).also { ImageIO.write(image, "jpg", it) }
    }

    @Test
    fun compressesOnlyPicturesAboveIgnoreByAndReportsEachOnTheMainThread() {
        val big = picture("big.jpg", 2000, 1000)
        val small = picture("small.jpg", 60, 40)
        assertTrue(big.length() > 100 * 1024 && small.length() < 100 * 1024)
        val results = ArrayList<File>()
        Luban.with(context).load(big.path).load(small).ignoreBy(100)
            .setCompressListener(object : OnCompressListener {
                override fun onStart() {}
                override fun onSuccess(file: File) {
                    assertEquals(Looper.getMainLooper(), Looper.myLooper())
                    results.add(file)
                }
                override fun onError(e: Throwable) = throw AssertionError(e)
            }).launch()
        val end = System.currentTimeMillis() + 10_000
        while (results.size < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(2, results.size)
        val out = results[0]
        assertNotEquals(big, out)
        assertTrue(out.path.startsWith(context.cacheDir.path) && out.length() < big.length())
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(out.path, options)
        assertEquals(1000, options.outWidth)
        assertEquals(500, options.outHeight)
        assertEquals(small, results[1])
    }
}
