/*
 * Drives the recognition jobs through real activities under Robolectric with native graphics.
 * preview() opens QBCameraNewActivity with a contentType extra and sets the standin.camera.picture
 * property to the drawn page. It then captures, confirms and builds the QBPhotoPreviewActivity the
 * camera started. recognise() presses the preview's recognise button and builds the
 * QBPhotoResultActivity it starts. Tests check the result screen per contentType, the tip shown
 * when nothing is found, the text dialog that saves a document, and the cases where nothing is
 * recognised. StandIns.start runs in init, so every test starts with the servers running and
 * QBAppConfig pointed at them.
 */
package com.qs.tool.kilomanter.ui.camera

import android.Manifest
import android.app.Application
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.google.gson.Gson
import com.qs.tool.kilomanter.R
import com.qs.tool.kilomanter.StandIns
import com.qs.tool.kilomanter.config.QBAppConfig
import com.qs.tool.kilomanter.dao.Photo
import com.qs.tool.kilomanter.dialog.QBIKnowTipDialog
import com.qs.tool.kilomanter.repository.QBMainRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.awt.BasicStroke
import java.awt.Color
import java.io.File

/**
 * The recognition jobs as a user runs them: the home entry's camera (contentType extra), capture, confirm, the
 * preview's recognise button, and what the result screen lists; the Baidu AI stand-in reads the pictures.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class QBCameraJobsTest {
    private val app = RuntimeEnvironment.getApplication() as Application

    init {
        StandIns.start()
    }

    /** Camera with [contentType] → capture of [page] → confirm: the preview it opens. */
    private fun preview(contentType: Int, page: File): QBPhotoPreviewActivity {
        // The page path and the CAMERA permission are set before the camera activity is built.
        System.setProperty("standin.camera.picture", page.path)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val intent = Intent(app, QBCameraNewActivity::class.java).putExtra("contentType", contentType)
        val camera = Robolectric.buildActivity(QBCameraNewActivity::class.java, intent).setup().get()
        camera.findViewById<View>(R.id.tv_take_photo).performClick()
        // The captured picture shows in a fragment in R.id.container; its confirm button can only
        // be found once that fragment's view exists.
        StandIns.await { camera.supportFragmentManager.findFragmentById(R.id.container)?.view != null }
        camera.supportFragmentManager.findFragmentById(R.id.container)!!.requireView()
            .findViewById<View>(R.id.tv_photo_confirm).performClick()
        // Confirming finishes the camera; the preview is built from the intent the camera started.
        assertTrue(camera.isFinishing)
        return Robolectric.buildActivity(QBPhotoPreviewActivity::class.java, shadowOf(camera).nextStartedActivity).setup().get()
    }

    /** Recognise on the preview: the title and the lines of the result screen it opens, and the page it shows. */
    private fun recognise(contentType: Int, page: File): Triple<String, String, String?> {
        val preview = preview(contentType, page)
        preview.findViewById<View>(R.id.tv_preview_confirm).performClick()
        var next: Intent? = null
        // Waits up to 60 seconds because recognition makes network calls; next is assigned inside
        // the lambda so the started intent can be used afterwards.
        StandIns.await(60_000) { next = shadowOf(preview).nextStartedActivity; next != null }
        val result = Robolectric.buildActivity(QBPhotoResultActivity::class.java, next).setup().get()
        // The third value is the intent's image extra, the page the result screen shows.
        return Triple(result.findViewById<TextView>(R.id.tv_title).text.toString(),
            result.findViewById<TextView>(R.id.tv_photo_result_message).text.toString(), next!!.getStringExtra("image"))
    }

    @Test
    fun businessLicenceFieldsAreListed() {
        // With contentType 4 the test expects 名称 to be listed as 单位名称, and each field to end with
        // a newline.
        val page = Pages.text("营业执照", "名称：星光科技有限公司", "类型：有限责任公司", "法定代表人：张三", "成立日期：2020年5月1日")
        val (title, lines) = recognise(4, page)
        assertEquals("营业执照核验结果", title)
        assertTrue(lines, lines.contains("单位名称：星光科技有限公司\n"))
        assertTrue(lines, lines.contains("类型：有限责任公司\n"))
        assertTrue(lines, lines.contains("成立日期：2020年5月1日\n"))
    }

    @Test
    fun redWineIsDescribed() {
        // With contentType 3 the first page line is expected to come back split into 国家 and 产地,
        // with the sugar type given as 干型.
        val (title, lines) = recognise(3, Pages.text("法国波尔多红酒", "拉菲古堡干红葡萄酒", "葡萄：赤霞珠"))
        assertEquals("红酒识别", title)
        assertTrue(lines, lines.contains("红酒名称：拉菲古堡干红葡萄酒\n"))
        assertTrue(lines, lines.contains("国家：法国\n产地：波尔多\n"))
        assertTrue(lines, lines.contains("糖分类型：干型\n"))
    }

    @Test
    fun carIsRecognisedWithItsPage() {
        // A blue 400x160 block with a text line above it; contentType 7 expects name, colour and
        // year, a description that names the 640x360 page size, and an image extra ending in .jpg.
        val page = Pages.draw(640, 360) { color = Color(30, 60, 200); fillRect(120, 100, 400, 160); color = Color.BLACK; drawString("丰田 卡罗拉 2019", 150, 60) }
        val (title, lines, image) = recognise(7, page)
        assertEquals("车辆识别结果", title)
        assertTrue(lines, lines.contains("车型名称：丰田"))
        assertTrue(lines, lines.contains("车型颜色：蓝色"))
        assertTrue(lines, lines.contains("年份：2019"))
        assertTrue(lines, lines.contains("车辆介绍：图片 640x360"))
        assertTrue(image!!.endsWith(".jpg"))
    }

    /** A page above 100 KB goes out as Luban's compressed copy (longer side at most 1280 px), not as taken. */
    @Test
    fun aLargePageIsSentCompressed() {
        // A fixed seed makes the noise, and so the file size, the same on each run; random 4-pixel
        // squares over the lower 400 rows push the PNG above 100 KB.
        val random = java.util.Random(1)
        val page = Pages.draw(2560, 1440) {
            for (x in 0 until 2560 step 4) for (y in 1040 until 1440 step 4) { color = Color(random.nextInt(0xffffff)); fillRect(x, y, 4, 4) }
        }
        assertTrue(page.length() > 100 * 1024)
        val (_, lines) = recognise(7, page)
        // Worked example: 2560x1440 scaled to a longer side of 1280 gives 1280x720, keeping the
        // 16:9 shape.
        assertTrue(lines, lines.contains("车辆介绍：图片 1280x720"))
    }

    @Test
    fun sealTextAndShapeAreRead() {
        // A red rectangle outline with two text lines; contentType 8 expects 方章 as the first line,
        // allows whitespace before the upper text, and expects an image extra that is an existing
        // file.
        val page = Pages.draw(640, 300) {
            color = Color.RED
            stroke = BasicStroke(6f)
            drawRect(40, 40, 560, 220)
            drawString("上环主要文字：星光科技有限公司", 70, 130)
            drawString("合同专用章", 70, 200)
        }
        val (title, lines, image) = recognise(8, page)
        assertEquals("印章识别结果", title)
        assertTrue(lines, lines.startsWith("印章类型：方章\n"))
        assertTrue(lines, lines.contains(Regex("上环主要文字：\\s*星光科技有限公司\n")))
        assertTrue(lines, lines.contains("其他位置文字：合同专用章\n"))
        assertTrue(File(image!!).isFile)
    }

    @Test
    fun carCertificateFieldsAreListed() {
        // With contentType 9 each certificate field is expected back under its own label.
        val (title, lines) = recognise(9, Pages.text("合格证编号：WAC123456", "车辆制造企业名称：东风汽车", "车辆品牌：东风"))
        assertEquals("车辆合格证识别结果", title)
        assertTrue(lines, lines.contains("合格证编号：WAC123456\n"))
        assertTrue(lines, lines.contains("车辆制造企业名称：东风汽车\n"))
    }

    /** Without a result (no details, no fields, no seal) a tip says so, and confirming it closes the preview. */
    @Test
    fun noResultShowsTheTipThatClosesThePreview() {
        // Each of types 3, 4 and 8 gets a blank 400x300 page. The tip must appear with dialogGX no
        // longer added. ShadowDialog.reset clears the latest dialog before the next round.
        for (contentType in listOf(3, 4, 8)) {
            val preview = preview(contentType, Pages.draw(400, 300))
            preview.findViewById<View>(R.id.tv_preview_confirm).performClick()
            StandIns.await(60_000) { ShadowDialog.getLatestDialog() is QBIKnowTipDialog }
            assertFalse(preview.dialogGX!!.isAdded)
            ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_dialog_confirm).performClick()
            assertTrue(preview.isFinishing)
            ShadowDialog.reset()
        }
    }

    /** Type 2 reads every page, shows the text and saves it as a document; type 5 does so through document analysis. */
    @Test
    fun recognisedTextIsShownAndSavedAsADocument() {
        val repository: QBMainRepository = GlobalContext.get().get()
        for (contentType in listOf(2, 5)) {
            val preview = preview(contentType, Pages.text("会议纪要第一页", "明天上午开会"))
            preview.findViewById<View>(R.id.tv_preview_confirm).performClick()
            // Both types end in the dialog tagged identifyTextDialog; its view exists only once
            // recognition has finished.
            StandIns.await(60_000) { preview.supportFragmentManager.findFragmentByTag("identifyTextDialog")?.view != null }
            val dialog = preview.supportFragmentManager.findFragmentByTag("identifyTextDialog")!!.requireView()
            assertEquals("1/1", dialog.findViewById<TextView>(R.id.tv_identify_page).text.toString())
            val text = dialog.findViewById<TextView>(R.id.tv_identify_text).text
            assertTrue(text.toString(), text.contains("会议纪要第一页") && text.contains("明天上午开会"))
            dialog.findViewById<View>(R.id.tv_identify_save).performClick()
            StandIns.await { preview.isFinishing }
            // Saving finishes the preview with result code 999. The last file from getFileList
            // must carry the contentType and the preview's paths as a JSON array. Only type 5 also
            // puts a Photo in the result intent.
            assertEquals(999, shadowOf(preview).resultCode)
            val saved = runBlocking { repository.getFileList() }.last()
            assertEquals(contentType, saved.type)
            assertEquals(preview.photos!!.paths, Gson().fromJson(saved.images, Array<String>::class.java).toList())
            assertEquals(contentType == 5, shadowOf(preview).resultIntent.getParcelableExtra<Photo>("photos") != null)
        }
    }

    /** No token (a wrong key) or a picture that can't be compressed: no request is made, the progress closes. */
    @Test
    fun withoutTokenOrCompressionNothingIsRecognised() {
        // 200 KB of filler bytes named .jpg that are not a picture, used for the case that cannot
        // be compressed.
        val noisy = File.createTempFile("broken", ".jpg").apply { writeBytes(ByteArray(200 * 1024) { it.toByte() }) }
        // The first three rounds clear the API key so no token can be fetched; the fourth keeps
        // the key from StandIns.start but sends the broken file.
        for ((contentType, page, key) in listOf(Triple(4, Pages.text("名称：星光科技有限公司"), ""),
            Triple(2, Pages.text("会议纪要"), ""), Triple(5, Pages.text("会议纪要"), ""), Triple(4, noisy, QBAppConfig.baiduApiKey))) {
            QBAppConfig.baiduApiKey = key
            val preview = preview(contentType, page)
            preview.findViewById<View>(R.id.tv_preview_confirm).performClick()
            // There is nothing to wait for, so the loop just runs the main looper for two seconds;
            // any late response would show before the checks.
            val end = System.currentTimeMillis() + 2000
            StandIns.await { System.currentTimeMillis() > end }
            assertNull(preview.mViewModel.businessLicenseData.value)
            assertNull(shadowOf(preview).nextStartedActivity)
            assertFalse(preview.dialogGX!!.isAdded)
            // For the text types 2 and 5, identifyText must stay empty.
            if (contentType != 4) assertEquals(0, preview.identifyText!!.size)
            // Restarts the servers and resets QBAppConfig, which puts back the API key that the
            // round cleared.
            StandIns.start()
        }
    }
}
