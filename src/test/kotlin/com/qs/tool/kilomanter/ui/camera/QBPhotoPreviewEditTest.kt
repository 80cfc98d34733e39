/*
 * Tests edit mode of QBPhotoPreviewActivity, built directly with a three-page Photo, contentType 0
 * and isEdit true. The first test works through the pages in order: watermark all, crop one,
 * retake one through the camera, export a PDF, then hand the pages back. The second test deletes
 * pages one by one. Field initialisers run per test, so each test starts from fresh 300x400 pages.
 * tap and turnTo idle the main looper after acting, so the counter and adapter are current when
 * read.
 */
package com.qs.tool.kilomanter.ui.camera

import android.Manifest
import android.app.Application
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import com.qs.tool.kilomanter.R
import com.qs.tool.kilomanter.StandIns
import com.qs.tool.kilomanter.dao.Photo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Editing the pages on the preview, opened as the document screen opens it (PreviewClickListener: edit mode). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class QBPhotoPreviewEditTest {
    private val app = RuntimeEnvironment.getApplication() as Application
    private val pages = (1..3).map { Pages.draw(300, 400) }
    /**
     * qrtext holds two lines that the exported PDF is later checked for.
     */
    private val preview = Photo(pages.map { it.path }.toMutableList(), "文档扫描", "合同", "", 0, 1_700_000_000_000).apply { qrtext = "你好\nOK" }.let {
        val intent = Intent(app, QBPhotoPreviewActivity::class.java).putExtra("photos", it)
            .putExtra("contentType", 0).putExtra("cardType", "").putExtra("isEdit", true)
        Robolectric.buildActivity(QBPhotoPreviewActivity::class.java, intent).setup().get()
    }

    private fun tap(id: Int) {
        preview.findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun number() = preview.findViewById<TextView>(R.id.tv_photo_number).text.toString()

    private fun turnTo(page: Int) {
        preview.findViewById<ViewPager2>(R.id.imgs_viewpager).currentItem = page
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun pagesAreWatermarkedCroppedRetakenExportedAndHandedBack() {
        assertEquals("1/3", number())

        tap(R.id.tv_preview_watermark)
        ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.et_dialog_content).setText("仅供审核使用")
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_dialog_confirm).performClick()
        // Watermarking counts as done when no marked path is among the originals and the progress
        // dialog is gone; the adapter must then hold the markedPhotos list itself.
        StandIns.await { preview.markedPhotos?.paths?.none { it in preview.photos!!.paths!! } == true && !preview.dialogGX!!.isAdded }
        assertSame(preview.markedPhotos!!.paths, preview.mAdapter.data)
        for (path in preview.markedPhotos!!.paths!!) {
            val page = BitmapFactory.decodeFile(path)
            // Counts columns where some pixel in rows 150 to 200 has green below 0xc0, darker than
            // the white page; more than 50 such columns means the mark crosses that band.
            val marked = (0 until page.width).count { x -> (150..200).any { y -> page.getPixel(x, y) and 0xff00 < 0xc000 } }
            assertTrue("$marked marked columns", marked > 50)
        }

        turnTo(1)
        assertEquals("2/3", number())
        tap(R.id.tv_preview_crop)
        val crop = preview.findViewById<QBCropView>(R.id.corp_view)
        // Drags from the top-left corner to the view's centre; page 2, 300x400 before, must come
        // out 100 to 200 wide and 100 to 300 high at the same path.
        crop.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        crop.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, crop.width / 2f, crop.height / 2f, 0))
        tap(R.id.tv_corp_confirm)
        val cropped = BitmapFactory.decodeFile(preview.photos!!.paths!![1])
        assertTrue("${cropped.width}x${cropped.height}", cropped.width in 100..200 && cropped.height in 100..300)
        assertEquals(View.GONE, preview.findViewById<View>(R.id.ll_corp).visibility)

        tap(R.id.tv_preview_retake)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_dialog_confirm).performClick()
        val retake = shadowOf(preview).nextStartedActivityForResult
        // After its confirm dialog, retake starts the camera for result with request code 600 and
        // isagin set to 1.
        assertEquals(listOf(600, 1), listOf(retake.requestCode, retake.intent.getIntExtra("isagin", 0)))
        System.setProperty("standin.camera.picture", Pages.draw(300, 400).path)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val camera = Robolectric.buildActivity(QBCameraNewActivity::class.java, retake.intent).setup().get()
        camera.findViewById<View>(R.id.tv_take_photo).performClick()
        StandIns.await { camera.supportFragmentManager.findFragmentById(R.id.container)?.view != null }
        camera.supportFragmentManager.findFragmentById(R.id.container)!!.requireView()
            .findViewById<View>(R.id.tv_photo_confirm).performClick()
        assertEquals(999, shadowOf(camera).resultCode)
        // Hands the camera's result to the preview; the retaken path replaces page 2 in both
        // photos and markedPhotos, while pages 1 and 3 stay.
        shadowOf(preview).receiveResult(retake.intent, 999, shadowOf(camera).resultIntent)
        val retaken = shadowOf(camera).resultIntent.getParcelableExtra<Photo>("photos")!!.paths!!.single()
        assertEquals(listOf(pages[0].path, retaken, pages[2].path), preview.photos!!.paths)
        assertEquals(retaken, preview.markedPhotos!!.paths!![1])

        tap(R.id.tv_preview_export)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_dialog_confirm).performClick()
        assertEquals("导出成功!", ShadowToast.getTextOfLatestToast())
        val view = shadowOf(preview).nextStartedActivity
        assertEquals(listOf(Intent.ACTION_VIEW, "application/pdf"), listOf(view.action, view.type))
        val pdf = app.contentResolver.openInputStream(view.data!!)!!.use { String(it.readBytes()) }
        // The PDF must start with %PDF and contain both hex strings, each followed by the ' text
        // operator.
        assertTrue(pdf.startsWith("%PDF") && pdf.contains("<4F60597D> ' <004F004B> '"))
        // The number after startxref must be the offset at which the xref keyword starts.
        assertTrue(pdf.startsWith("xref", pdf.substringAfter("startxref\n").substringBefore("\n").toInt()))

        tap(R.id.tv_preview_confirm)
        // Confirming in edit mode finishes with result code 1009 and returns the watermarked
        // paths.
        assertEquals(1009, shadowOf(preview).resultCode)
        assertEquals(preview.markedPhotos!!.paths, shadowOf(preview).resultIntent.getParcelableExtra<Photo>("photos")!!.paths)
        assertTrue(preview.isFinishing)
    }

    @Test
    fun deletingPagesKeepsTheCounterAndTheLastPageClosesTheScreen() {
        turnTo(1)
        tap(R.id.tv_preview_delete)
        // Deleting page 2 of 3 keeps index 1, which now shows the old page 3, so the counter reads
        // 2/2.
        assertEquals(listOf(pages[0].path, pages[2].path), preview.photos!!.paths)
        assertEquals("2/2", number())
        tap(R.id.tv_preview_delete)
        assertEquals("1/1", number())
        // The last delete is not followed by an idle; the counter already reads 0/0 and the screen
        // finishes.
        preview.findViewById<View>(R.id.tv_preview_delete).performClick()
        assertEquals("0/0", number())
        assertTrue(preview.isFinishing)
    }
}
