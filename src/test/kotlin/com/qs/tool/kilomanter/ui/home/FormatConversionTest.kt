/*
 * Drives the photo format conversion flow under Robolectric: the gallery list, the conversion
 * screen with its name and format dialogs, and the save screen, checking what reaches the files
 * and the database. Screens are built with Robolectric.buildActivity and linked by taking each
 * started Intent from the previous activity's shadow, so each step needs the one before it to have
 * run. Asynchronous results are polled with StandIns.await, and those tests call StandIns.start()
 * first. Two tests install their own error catchers and undo them in finally blocks so later tests
 * are not affected.
 */
package com.qs.tool.kilomanter.ui.home

import android.Manifest
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.view.View
import android.provider.MediaStore
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.qs.tool.kilomanter.R
import com.qs.tool.kilomanter.StandIns
import com.qs.tool.kilomanter.dao.AppDatabase
import com.qs.tool.kilomanter.dao.Photo
import io.reactivex.plugins.RxJavaPlugins
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.FakeMediaProvider
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class FormatConversionTest {
    /**
     * The Robolectric application, used as the context for intents, the content resolver and
     * permission grants.
     */
    private val app: Application = RuntimeEnvironment.getApplication()

    /**
     * Clicks the confirm view of whichever dialog was shown last; if that dialog has no
     * R.id.tv_dialog_confirm, findViewById returns null and the call throws.
     */
    private fun confirmLatestDialog() = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_dialog_confirm).performClick()

    /**
     * Opens the conversion screen directly with the given photo and a preset "jpg" format,
     * skipping the gallery list; setup() runs it through create, start and resume before get()
     * returns it.
     */
    private fun conversionScreen(photo: Photo) = Robolectric.buildActivity(
        QBFormatConversionActivity::class.java,
        Intent(app, QBFormatConversionActivity::class.java).putExtra("photos", photo).putExtra("format", "jpg")
    ).setup().get()

    /** A JPEG in the gallery is picked, renamed, converted to PNG by the storage and saved as a document of type 5. */
    @Test
    fun pictureFromTheGalleryIsConvertedAndSaved() {
        StandIns.start()
        // Registers Robolectric's FakeMediaProvider under the MediaStore authority, so the insert
        // and query below and the list screen's gallery query all reach the same provider.
        Robolectric.setupContentProvider(FakeMediaProvider::class.java, MediaStore.AUTHORITY)
        // Adds one JPEG row named cat.jpg; the list screen is expected to show it at adapter
        // position 0.
        val uri = app.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            ContentValues().apply { put(MediaStore.Images.Media.DISPLAY_NAME, "cat.jpg"); put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg") })!!
        // Reads back the path the provider assigned in the DATA column; the row exists, but no
        // file is there yet.
        val path = app.contentResolver.query(uri, null, null, null, null)!!.use { it.moveToFirst(); it.getString(it.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)) }
        // Creates the parent directories and writes a real 40x30 RGB JPEG at that path, so the
        // conversion has decodable input.
        File(path).apply { parentFile!!.mkdirs() }.also { ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", it) }
        // Storage is granted before the list is built, so the list starts with access already
        // given.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

        val list = Robolectric.buildActivity(QBPhotoFormatListActivity::class.java).setup().get()
        val rv = list.findViewById<RecyclerView>(R.id.rv_photo_album)
        rv.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // The intent the list started on the tap is taken from its shadow and used to build the
        // conversion screen.
        val screen = Robolectric.buildActivity(QBFormatConversionActivity::class.java, shadowOf(list).nextStartedActivity).setup().get()
        assertEquals("jpg", screen.findViewById<TextView>(R.id.tv_format).text.toString())

        screen.findViewById<View>(R.id.ly_name).performClick()
        // The name row's input dialog gets the new title, which is checked later on the converted
        // photo.
        ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.et_dialog_content).setText("猫")
        confirmLatestDialog()
        screen.findViewById<View>(R.id.ly_format).performClick()
        val group = ShadowDialog.getLatestDialog().findViewById<RadioGroup>(R.id.rg_format)
        (0 until group.childCount).map { group.getChildAt(it) as RadioButton }.first { it.text == "png" }.isChecked = true
        confirmLatestDialog()
        screen.findViewById<View>(R.id.tv_conversion).performClick()

        var next: Intent? = null
        // nextStartedActivity removes the intent from the shadow's queue, so it is stored in next
        // inside the condition; a later read would find nothing.
        StandIns.await { next = shadowOf(screen).nextStartedActivity; next != null }
        val photos = next!!.getParcelableExtra<Photo>("photos")!!
        assertEquals("猫", photos.title)
        // The first two bytes must be 0x89 and 'P' (0x50), the start of the PNG signature; masking
        // with 0xff turns the signed byte -119 back into 137 so it compares equal to 0x89.
        assertEquals(listOf(0x89, 'P'.code), File(photos.paths!![0]).readBytes().take(2).map { it.toInt() and 0xff })

        // The intent the conversion screen started is reused to build the save screen.
        val save = Robolectric.buildActivity(QBScanSaveActivity::class.java, next).setup().get()
        save.findViewById<TextView>(R.id.tv_save).performClick()
        // Waits for the save screen to finish before reading the database.
        StandIns.await { save.isFinishing }
        // runBlocking calls the suspending DAO query; single() also fails the test if no document
        // or more than one was stored.
        val doc = runBlocking { AppDatabase.getInstance().FileDao().queryFileAll() }.single()
        // images is compared with a one-element JSON array string holding the converted file's
        // path.
        assertEquals(listOf("猫", 5, "[\"${photos.paths!![0]}\"]"), listOf(doc.title, doc.type, doc.images))
    }

    /** Conversion needs an output format; an empty new name is refused and keeps the old one. */
    @Test
    fun conversionAsksForAFormatAndRefusesAnEmptyName() {
        // The path in this Photo is never written, because only the checks made before any
        // conversion are exercised.
        val screen = conversionScreen(Photo(mutableListOf("/sdcard/a.jpg"), "格式转换", "a", "", 0, 0L))
        screen.findViewById<View>(R.id.tv_conversion).performClick()
        // Idling the main looper lets the posted toast show before its text is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("请选择输出格式", ShadowToast.getTextOfLatestToast())

        screen.findViewById<View>(R.id.ly_name).performClick()
        // A name made only of spaces is expected to count as empty, not only the empty string.
        ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.et_dialog_content).setText("  ")
        confirmLatestDialog()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("文件名不能为空", ShadowToast.getTextOfLatestToast())
        // The refused name must not reach the name field, which keeps its earlier empty text.
        assertTrue(screen.findViewById<TextView>(R.id.et_name).text.isEmpty())
    }

    /** A picture the storage can't convert: the dialog closes with the failure toast, and the download's thread ends without dying. */
    @Test
    fun failedConversionIsToldAndNothingDies() {
        StandIns.start()
        // Threads are matched by any stack frame whose class name starts with the activity's name,
        // which also covers its inner and lambda classes.
        fun conversionThreads() = Thread.getAllStackTraces().filter { (_, st) -> st.any { it.className.startsWith(QBFormatConversionActivity::class.java.name) } }.keys
        // Threads that already exist are remembered, so only the ones started during this test are
        // waited on.
        val earlier = conversionThreads()
        val died = mutableListOf<Throwable>()
        // Any exception that ends a thread is collected here, so the test can assert that none
        // occurred.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> died.add(e) }
        try {
            // A file with a .jpg name but text content, so decoding it as a picture fails.
            val file = File(app.filesDir, "a.jpg").apply { writeText("not a picture") }
            val screen = conversionScreen(Photo(mutableListOf(file.path), "格式转换", "a", "", 0, 0L))
            screen.findViewById<View>(R.id.ly_name).performClick()
            ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.et_dialog_content).setText("a")
            confirmLatestDialog()
            screen.findViewById<View>(R.id.ly_format).performClick()
            (ShadowDialog.getLatestDialog().findViewById<RadioGroup>(R.id.rg_format).getChildAt(0) as RadioButton).isChecked = true
            confirmLatestDialog()
            screen.findViewById<View>(R.id.tv_conversion).performClick()
            StandIns.await { ShadowToast.getTextOfLatestToast() == "转换失败，请重试" }
            // The test passes only once every conversion thread started here has ended.
            StandIns.await { (conversionThreads() - earlier).isEmpty() }
            assertEquals(emptyList<Throwable>(), died)
        } finally {
            // Clears the handler installed above.
            Thread.setDefaultUncaughtExceptionHandler(null)
        }
    }

    /** A gallery that answers every query with [rows], or with nothing. */
    class Gallery : ContentProvider() {
        /**
         * rows is static and shared by the provider and the test; it stays set across tests unless
         * reset, which the test does in its finally block.
         */
        companion object { var rows: Cursor? = null }
        override fun onCreate() = true
        /**
         * Returns the same cursor for every uri and ignores projection and selection, so a null
         * rows gives the caller a null cursor.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) = rows
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    /** With no answer from the gallery the list opens empty without failing; the gallery's cursor is closed once the list is built. */
    @Test
    fun listOpensWithoutAGalleryAndClosesTheGallerysCursor() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        Robolectric.setupContentProvider(Gallery::class.java, MediaStore.AUTHORITY)
        val died = mutableListOf<Throwable>()
        // RxJavaPlugins sends errors that no subscriber handles to this handler, so a failure
        // while the list loads is recorded instead of thrown.
        RxJavaPlugins.setErrorHandler { died.add(it) }
        try {
            // First build: rows is still null, so the list's query gets a null cursor.
            Robolectric.buildActivity(QBPhotoFormatListActivity::class.java).setup()
            assertEquals(emptyList<Throwable>(), died)
            // An empty cursor with only the DATA column, so the list built from it has no rows.
            Gallery.rows = MatrixCursor(arrayOf(MediaStore.Images.Media.DATA))
            Robolectric.buildActivity(QBPhotoFormatListActivity::class.java).setup()
            assertTrue(Gallery.rows!!.isClosed)
        } finally {
            // Resets the Rx error handler and the shared cursor, so neither leaks into other
            // tests.
            RxJavaPlugins.reset()
            Gallery.rows = null
        }
    }
}
