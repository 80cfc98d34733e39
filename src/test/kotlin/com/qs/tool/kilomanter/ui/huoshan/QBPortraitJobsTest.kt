/*
 * Runs the portrait effect screens end to end under Robolectric. A feature screen opens the
 * picture chooser, and the chooser passes a picked gallery picture or camera picture on to the
 * effect screens, which compose, show and save results. Pictures are real JPEGs written to paths
 * given out by the media provider, and saved output is checked by reading one pixel back with
 * ImageIO. Each hop takes the started Intent from the previous activity's shadow through next(),
 * and asynchronous results are polled with StandIns.await.
 */
package com.qs.tool.kilomanter.ui.huoshan

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.MediaStore
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.qs.tool.kilomanter.R
import com.qs.tool.kilomanter.StandIns
import com.qs.tool.kilomanter.config.QBAppConfig
import com.qs.tool.kilomanter.ui.huoshan.camera.QBSelectPictureBaseVMActivity
import com.qs.tool.kilomanter.ui.huoshan.camera.QBTakeCamBaseActivity
import com.qs.tool.kilomanter.ui.huoshan.dialog.AgeSelectDialog
import com.qs.tool.kilomanter.ui.huoshan.page.QBBbfxActivity
import com.qs.tool.kilomanter.ui.huoshan.page.QBFunctionalDisplayActivity
import com.qs.tool.kilomanter.ui.huoshan.page.QBLzpxfActivity
import com.qs.tool.kilomanter.ui.huoshan.page.QBRxmhPictureHcActivity
import com.qs.tool.kilomanter.util.QBSharedPreUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCloseGuard
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.File
import java.util.concurrent.CountDownLatch
import javax.imageio.ImageIO
import kotlin.math.abs
import okhttp3.OkHttpClient

/** The portrait effects (jobs 9-11) from the feature screen through the picker to a saved picture, on the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class QBPortraitJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val storage = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)

    /**
     * JUnit makes a new instance for each test, so StandIns.start() runs before every test.
     */
    init {
        StandIns.start()
    }

    /** A picture a phone's camera put in the gallery: a face-like oval on [background]; gives its path. */
    private fun galleryPicture(background: Color): String {
        // A 200x160 picture: the oval spans x 60..140 and y 30..130, so pixel (10,10), which rgb()
        // reads, lies in the background.
        val image = BufferedImage(200, 160, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply {
            color = background; fillRect(0, 0, 200, 160); color = Color(240, 200, 170); fillOval(60, 30, 80, 100)
        }
        val values = ContentValues()
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "face.jpg")
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
        // The inserted row's DATA column gives the file path, and the JPEG is then written there,
        // so the gallery entry and the file agree.
        val uri = app.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)!!
        val path = app.contentResolver.query(uri, arrayOf(MediaStore.Images.Media.DATA), null, null, null)!!
            .use { it.moveToFirst(); it.getString(0) }
        File(path).parentFile!!.mkdirs()
        ImageIO.write(image, "jpg", File(path))
        return path
    }

    /**
     * setup() takes the activity through create, start and resume before it is returned.
     */
    private fun <T : Activity> open(cls: Class<T>, intent: Intent): T = Robolectric.buildActivity(cls, intent).setup().get()

    private fun next(from: Activity): Intent {
        // peek leaves the intent queued while polling; only once it is there is it popped, so each
        // started activity is read exactly once.
        StandIns.await { shadowOf(from).peekNextStartedActivity() != null }
        return shadowOf(from).nextStartedActivity
    }

    /** The feature screen of [contentType], "立即使用" with storage granted: the picture chooser that opens. */
    private fun chooser(contentType: Int): QBSelectPictureBaseVMActivity {
        // Storage is granted first, so the tap on the feature screen is expected to open the
        // chooser, not a permission prompt.
        shadowOf(app as Application).grantPermissions(*storage)
        val display = open(QBFunctionalDisplayActivity::class.java,
            Intent(app, QBFunctionalDisplayActivity::class.java).putExtra("contentType", contentType))
        display.findViewById<View>(R.id.tv_functional_display_immediate_use).performClick()
        return open(QBSelectPictureBaseVMActivity::class.java, next(display))
    }

    private fun cell(chooser: Activity, position: Int, id: Int) {
        val grid = chooser.findViewById<RecyclerView>(R.id.rv)
        // The grid fills asynchronously, so the test waits until the position exists.
        StandIns.await { grid.adapter!!.itemCount > position }
        // Measuring and laying out the grid at 320x400 makes RecyclerView bind view holders;
        // without this, findViewHolderForAdapterPosition returns null.
        grid.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY))
        grid.layout(0, 0, 320, 400)
        grid.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(id).performClick()
    }

    /** Picks the newest gallery picture and goes on ("下一步"). */
    private fun pickFirst(chooser: QBSelectPictureBaseVMActivity) {
        // Position 1 is the first picture; position 0 is the camera cell, which the camera test
        // taps.
        cell(chooser, 1, R.id.iv_choose_pic)
        chooser.findViewById<View>(R.id.tv_sure).performClick()
    }

    private fun assertSavedAndClosed(screen: Activity): String {
        StandIns.await { screen.isFinishing }
        assertEquals("保存完成", ShadowToast.getTextOfLatestToast())
        // The saved file's path is taken from the last media scanner broadcast, and that file must
        // be non-empty.
        val path = shadowOf(app).broadcastIntents.last { it.action == Intent.ACTION_MEDIA_SCANNER_SCAN_FILE }.data!!.path!!
        assertTrue(File(path).length() > 0)
        return path
    }

    /**
     * Splits the packed pixel into red, green and blue; for example 0xFF5AA0DC gives (90, 160,
     * 220).
     */
    private fun rgb(path: String) = ImageIO.read(File(path)).getRGB(10, 10).let { Triple(it shr 16 and 255, it shr 8 and 255, it and 255) }

    /**
     * Loading is over when no QBLoadingDialog is still showing.
     */
    private fun awaitLoaded() = StandIns.await { ShadowDialog.getShownDialogs().none { it is QBLoadingDialog && it.isShowing } }

    @Test
    fun comicStylesEachGiveAnotherPictureAndTheChosenOneIsSaved() {
        val source = galleryPicture(Color(90, 160, 220))
        val chooser = chooser(11)
        pickFirst(chooser)
        val comic = open(QBRxmhPictureHcActivity::class.java, next(chooser))
        assertEquals(source, comic.imageUris)
        val styles = listOf(R.id.rl_rmf, R.id.rl_qtrmf, R.id.rl_qtgmf, R.id.rl_fgmh, R.id.rl_mengm)
        // Each style click fills its own bitmap slot; the pixel at (5,5) of each result is kept,
        // and five distinct values show that each style gave a different picture.
        val results = styles.mapIndexed { i, id ->
            comic.findViewById<View>(id).performClick()
            StandIns.await { listOf(comic.bitmap1, comic.bitmap2, comic.bitmap3, comic.bitmap4, comic.bitmap5)[i] != null }
            listOf(comic.bitmap1, comic.bitmap2, comic.bitmap3, comic.bitmap4, comic.bitmap5)[i]!!.getPixel(5, 5)
        }
        assertEquals(5, results.toSet().size)
        comic.findViewById<View>(R.id.tv_save).performClick()
        val saved = assertSavedAndClosed(comic)
        val (r, g, b) = rgb(saved)
        // Shifts 16, 8 and 0 take red, green and blue from the last style's pixel; each saved
        // channel must be within 12 of it, which allows for JPEG loss.
        assertTrue(listOf(r, g, b).zip(listOf(16, 8, 0)).all { (c, shift) -> abs(c - (results[4] shr shift and 255)) < 12 })
    }

    @Test
    fun hairStylesOnACameraPictureAreSavedIntoTheTemplates() {
        // an empty gallery: the capture alone fills the grid
        shadowOf(app as Application).grantPermissions(Manifest.permission.CAMERA)
        val chooser = chooser(18)
        // Position 0 is the camera cell.
        cell(chooser, 0, R.id.iv_choose_camera)
        val take = next(chooser)
        val camera = open(QBTakeCamBaseActivity::class.java, take)
        camera.findViewById<View>(R.id.tv_take_cam).performClick()
        StandIns.await { camera.isFinishing }
        val taken = shadowOf(camera).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(camera).resultCode)
        // The camera's result is delivered to the chooser by hand, because the two activities were
        // built separately.
        shadowOf(chooser).receiveResult(take, Activity.RESULT_OK, taken)
        assertEquals("下一步", chooser.findViewById<TextView>(R.id.tv_sure).text)
        chooser.findViewById<View>(R.id.tv_sure).performClick()
        val hair = open(QBBbfxActivity::class.java, next(chooser))
        assertEquals(taken.getStringExtra("imageUri"), hair.intent.getStringExtra("imageUri"))
        val styles = listOf(R.id.rl_picture_bbfx_liuhai, R.id.rl_picture_bbfx_changfa, R.id.rl_picture_bbfx_liuchang,
            R.id.rl_picture_bbfx_zengfa, R.id.rl_picture_bbfx_zhifa)
        val results = styles.mapIndexed { i, id ->
            hair.findViewById<View>(id).performClick()
            StandIns.await { listOf(hair.bitmap1, hair.bitmap2, hair.bitmap3, hair.bitmap4, hair.bitmap5)[i] != null }
            listOf(hair.bitmap1, hair.bitmap2, hair.bitmap3, hair.bitmap4, hair.bitmap5)[i]!!
        }
        // Each pair is compared once (j < i), so all five results must differ from each other.
        for (i in results.indices) for (j in 0 until i) assertFalse(results[i].sameAs(results[j]))
        hair.findViewById<View>(R.id.tv_picture_bbfx_save).performClick()
        val saved = assertSavedAndClosed(hair)
        // The saved path must become the only entry in the templates list.
        assertEquals(listOf(saved), QBSharedPreUtils.getInstance().getDataList<String>("templates"))
    }

    @Test
    fun ageChangeAsksTheAgeFirstAndSavesTheOlderPicture() {
        galleryPicture(Color(40, 90, 230))
        val chooser = chooser(14)
        pickFirst(chooser)
        // After the pick, the chooser is expected to show AgeSelectDialog.
        val dialog = ShadowDialog.getLatestDialog() as AgeSelectDialog
        dialog.setSelection(55)
        dialog.findViewById<View>(R.id.tv_age_select_sure).performClick()
        val age = open(QBLzpxfActivity::class.java, next(chooser))
        val label = age.findViewById<TextView>(R.id.tv_picture_lzpxf_age_select)
        assertEquals("60岁的你", label.text.toString())
        awaitLoaded()
        // the age dialog opens again on the chosen age
        label.performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_age_select_sure).performClick()
        // Confirming without a new choice keeps the same age label.
        assertEquals("60岁的你", label.text.toString())
        awaitLoaded()
        age.findViewById<View>(R.id.tv_picture_lzpxf_save).performClick()
        val (r, g, b) = rgb(assertSavedAndClosed(age))
        // The background starts at (40, 90, 230), where blue minus red is 190; the saved pixel
        // must have b - r under 95, half that gap, which shows the colours were greyed.
        assertTrue("greyed: $r $g $b", b - r < (230 - 40) / 2)
        assertEquals(1, QBSharedPreUtils.getInstance().getDataList<String>("templates")!!.size)
    }

    @Test
    fun aStyleTappedWhileAnotherLoadsKeepsEachResultInItsOwnSlot() {
        val comic = open(QBRxmhPictureHcActivity::class.java, Intent(app, QBRxmhPictureHcActivity::class.java)
            .putExtra("contentType", 11).putExtra("imageUri", galleryPicture(Color(90, 160, 220))))
        comic.findViewById<View>(R.id.rl_rmf).performClick()
        comic.findViewById<View>(R.id.rl_qtrmf).performClick()
        // Two styles are tapped before either finishes, and both results must arrive and differ,
        // so no result lands in the other style's slot.
        StandIns.await { comic.bitmap1 != null && comic.bitmap2 != null }
        assertFalse(comic.bitmap1!!.sameAs(comic.bitmap2))
        val hair = open(QBBbfxActivity::class.java, Intent(app, QBBbfxActivity::class.java)
            .putExtra("contentType", 18).putExtra("imageUri", galleryPicture(Color(90, 160, 220))))
        hair.findViewById<View>(R.id.rl_picture_bbfx_liuhai).performClick()
        hair.findViewById<View>(R.id.rl_picture_bbfx_changfa).performClick()
        StandIns.await { hair.bitmap1 != null && hair.bitmap2 != null }
        assertFalse(hair.bitmap1!!.sameAs(hair.bitmap2))
    }

    @Test
    fun screensClosedWhileComposingLetTheResultGo() {
        // Reads the private static client field of QBHSUtils by reflection to reach its OkHttp
        // dispatcher.
        val calls = (QBHSUtils::class.java.getDeclaredField("client").apply { isAccessible = true }
            .get(null) as OkHttpClient).dispatcher()
        val picture = galleryPicture(Color.GRAY)
        fun closeWhileComposing(cls: Class<out Activity>, contentType: Int, vararg taps: Int) {
            val done = CountDownLatch(1)
            // OkHttp calls the idle callback when the dispatcher has no running calls, which
            // counts the latch down once the screen's requests have ended.
            calls.setIdleCallback { done.countDown() }
            val screen = Robolectric.buildActivity(cls, Intent(app, cls).putExtra("contentType", contentType)
                .putExtra("imageUri", picture)).setup()
            for (id in taps) screen.get().findViewById<View>(id).performClick()
            // The screen is taken through pause, stop and destroy while its request may still be
            // running.
            screen.pause().stop().destroy()
            StandIns.await { done.count == 0L }
            StandIns.await { true }
        }
        closeWhileComposing(QBLzpxfActivity::class.java, 13, R.id.iv_picture_lzpxf_close)
        closeWhileComposing(QBRxmhPictureHcActivity::class.java, 11, R.id.rl_rmf, R.id.iv_close)
        closeWhileComposing(QBBbfxActivity::class.java, 18, R.id.rl_picture_bbfx_liuhai, R.id.iv_picture_bbfx_close)
        // Removes the callback so it does not stay on the shared client after this test.
        calls.setIdleCallback(null)
    }

    @Test
    fun fusionBlendsItsTwoPictures() {
        val face = galleryPicture(Color.RED)
        val template = galleryPicture(Color.BLUE)
        val fusion = open(QBLzpxfActivity::class.java, Intent(app, QBLzpxfActivity::class.java)
            .putExtra("contentType", 17).putExtra("imageUri", face).putExtra("imageUri_one", template))
        assertEquals(View.GONE, fusion.findViewById<View>(R.id.tv_picture_lzpxf_age_select).visibility)
        awaitLoaded()
        fusion.findViewById<View>(R.id.tv_picture_lzpxf_save).performClick()
        val (r, g, b) = rgb(assertSavedAndClosed(fusion))
        // Face on red and template on blue: the blended background at (10,10) must have red and
        // blue each in 90..165 and green under 40.
        assertTrue("blend: $r $g $b", r in 90..165 && b in 90..165 && g < 40)
    }

    @Test
    fun featureScreenShowsItsAnimationAndADeniedStoragePermissionLeadsToSettings() {
        // With storage denied, the tap is expected to request permissions, so
        // lastRequestedPermission is set.
        shadowOf(app as Application).denyPermissions(*storage)
        val display = open(QBFunctionalDisplayActivity::class.java,
            Intent(app, QBFunctionalDisplayActivity::class.java).putExtra("contentType", 16))
        assertEquals("人像抠图", display.findViewById<TextView>(R.id.functional_display_title).text)
        val lottie = display.findViewById<LottieAnimationView>(R.id.lottie_functional_display)
        // The animation loads asynchronously; composition stays null until it is ready.
        StandIns.await { lottie.composition != null }
        display.findViewById<View>(R.id.tv_functional_display_immediate_use).performClick()
        val request = shadowOf(display).lastRequestedPermission
        display.onRequestPermissionsResult(request.requestCode, storage, IntArray(2) { PackageManager.PERMISSION_DENIED })
        val tip = ShadowDialog.getLatestDialog() as QBPermissionsTipDialog
        // The tip dialog is showing and the screen stays open after the refusal.
        assertTrue(tip.isShowing && !display.isFinishing)
        tip.findViewById<View>(R.id.tv_dialog_confirm).performClick()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(display).nextStartedActivity.action)
    }

    @Test
    fun chooserWithoutAPictureSaysSoAndStays() {
        // Counts ShadowCloseGuard errors whose message mentions Cursor; an unchanged count after
        // the chooser opens is taken to mean its gallery cursor was closed.
        val openCursors = { ShadowCloseGuard.getErrors().count { "Cursor" in it.message.orEmpty() } }
        val before = openCursors()
        val chooser = chooser(12)
        assertEquals("the gallery's cursor is closed", before, openCursors())
        // Nothing was picked, so tapping on must show a toast and start no activity.
        chooser.findViewById<View>(R.id.tv_sure).performClick()
        StandIns.await { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("未选择照片", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(chooser).peekNextStartedActivity())
        assertFalse(chooser.isFinishing)
    }

    @Test
    fun failuresShowTheFailDialogAndSavingNothingAsksToComposeAgain() {
        val comic = open(QBRxmhPictureHcActivity::class.java, Intent(app, QBRxmhPictureHcActivity::class.java)
            .putExtra("contentType", 11).putExtra("imageUri", galleryPicture(Color.GRAY)))
        comic.imageType = 0
        // loadRxml() is called directly with imageType set to 0; it must end with QBRXMHFailDialog
        // shown and no loading dialog left showing.
        comic.loadRxml()
        assertTrue(ShadowDialog.getLatestDialog() is QBRXMHFailDialog)
        assertTrue(ShadowDialog.getShownDialogs().none { it is QBLoadingDialog && it.isShowing })

        // With a wrong secret key, composing is expected to fail and show the fail dialog.
        QBAppConfig.volcSecretKey = "not-the-key"
        try {
            val effect = open(QBLzpxfActivity::class.java, Intent(app, QBLzpxfActivity::class.java)
                .putExtra("contentType", 13).putExtra("imageUri", galleryPicture(Color.GRAY)))
            awaitLoaded()
            assertTrue(ShadowDialog.getLatestDialog().let { it is QBRXMHFailDialog && it.isShowing })
            // Saving when nothing was composed must keep the screen open and show the ask-again
            // toast.
            effect.findViewById<View>(R.id.tv_picture_lzpxf_save).performClick()
            StandIns.await { ShadowToast.getTextOfLatestToast() == "图像合成失败，请重新合成" }
            assertFalse(effect.isFinishing)
        } finally {
            StandIns.start()
        }
    }
}
