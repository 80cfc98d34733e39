/*
 * Gives QBTensileActivity a stretched 300x100 JPEG and waits for the restored and the original
 * pictures to appear in their image views. The restored bitmap keeps the width of 300 and takes a
 * 16:9 shape, so its height is 300 × 9 / 16 = 168.75, rounded to 169.
 */
package com.qs.tool.kilomanter.ui.home

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import com.qs.tool.kilomanter.R
import com.qs.tool.kilomanter.StandIns
import com.qs.tool.kilomanter.dao.Photo
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class QBTensileActivityTest {

    /** A stretched 300x100 page comes back from the stretch restore at the nearest usual shape, 16:9. */
    @Test
    fun restoredPictureIsShownBesideTheFirstPage() {
        StandIns.start()
        // Lets ImageIO and BufferedImage run without a display; it is set before the picture is
        // written.
        System.setProperty("java.awt.headless", "true")
        val page = File(RuntimeEnvironment.getApplication().filesDir, "stretched.jpg")
        ImageIO.write(BufferedImage(300, 100, BufferedImage.TYPE_INT_RGB), "jpg", page)
        val photos = Photo(mutableListOf(page.absolutePath), "文档扫描", "拉伸", "", 0, 1L)
        val intent = Intent(RuntimeEnvironment.getApplication(), QBTensileActivity::class.java).putExtra("photos", photos)
        val screen = Robolectric.buildActivity(QBTensileActivity::class.java, intent).setup().get()

        val restored = screen.findViewById<ImageView>(R.id.iv_tensile_after)
        // The restored picture is set asynchronously, so the view is polled until it has a
        // drawable.
        StandIns.await { restored.drawable != null }
        val bitmap = (restored.drawable as BitmapDrawable).bitmap
        assertEquals(listOf(300, 169), listOf(bitmap.width, bitmap.height))
        // The original is also loaded asynchronously; the test only needs it to appear.
        StandIns.await { screen.findViewById<ImageView>(R.id.iv_tensile_before).drawable != null }
    }
}
