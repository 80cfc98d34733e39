/*
 * Tests the chooser-to-puzzle flow with pictures inserted into Robolectric's MediaStore.
 * QBChoosePictureBaseActivity lists the gallery, accepts two to six picks, and starts
 * QBPuzzleBaseActivity for result. The puzzle screen stacks the chosen pictures and saves one
 * picture under DCIM, which is where the tests look for it. Storage permissions are granted before
 * the chooser is built. The other tests cover pictures that can't be read or that vanish, and a
 * chooser reload that must keep the selection.
 */
package com.qs.tool.kilomanter.ui.camera

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.qs.tool.kilomanter.R
import com.qs.tool.kilomanter.StandIns
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/** The long-picture puzzle, from the picture chooser as the home entry opens it (storage permission granted). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class QBPuzzleJobTest {
    private val app = RuntimeEnvironment.getApplication() as Application
    private val gallery = MediaStore.Images.Media.EXTERNAL_CONTENT_URI

    /** A 100x50 picture of one colour in the phone's gallery. */
    private fun galleryPicture(name: String, color: Int) {
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, "$name.png")
            put(MediaStore.Images.Media.MIME_TYPE, "image/png")
            // Inputs go under Pictures/, so the saved result is the only entry matched by
            // relative_path LIKE 'DCIM/%'.
            put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/")
        }
        // eraseColor fills every pixel, so any pixel of the picture has that colour.
        val bitmap = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        app.contentResolver.openOutputStream(app.contentResolver.insert(gallery, values)!!)!!.use {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
        }
    }

    @Test
    fun twoToSixPicturesArePuzzledIntoOneTallPictureInTheGallery() {
        val colors = listOf(Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.CYAN, Color.MAGENTA, Color.BLACK)
        colors.forEachIndexed { i, color -> galleryPicture("p$i", color) }
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        val chooser = Robolectric.buildActivity(QBChoosePictureBaseActivity::class.java).setup().get()
        val grid = chooser.findViewById<RecyclerView>(R.id.choose_picture_recycler_list)
        // Seven pictures were inserted, so seven cells are expected.
        assertEquals(7, grid.adapter!!.itemCount)
        // Taps the picture view of the cell at a position; the explicit Unit lets the lambda be
        // passed to forEach.
        val pick = { position: Int ->
            grid.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(R.id.iv_choose_pic).performClick()
            Unit
        }
        // Taps start, then advances the looper two seconds so delayed steps and toasts take place.
        val start = {
            chooser.findViewById<View>(R.id.choose_picture_start_puzzle).performClick()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        }
        pick(0)
        start()
        // Only position 0 is picked, one picture, so the minimum-of-two toast is shown.
        assertEquals("请选择至少2张图片", ShadowToast.getTextOfLatestToast())
        (1..6).forEach(pick)
        start()
        // Positions 1 to 6 bring the selection to seven, over the limit of six.
        assertEquals("图片不能超过6张", ShadowToast.getTextOfLatestToast())
        (2..6).forEach(pick)
        // Tapping positions 2 to 6 again unselects them, leaving positions 0 and 1, so the counter
        // reads 2.
        assertEquals("2", chooser.findViewById<TextView>(R.id.choose_picture_selected_quantity).text.toString())
        start()
        var forPuzzle: org.robolectric.shadows.ShadowActivity.IntentForResult? = null
        // The start may be delayed, so the request for the puzzle is polled rather than read once.
        StandIns.await { forPuzzle = shadowOf(chooser).nextStartedActivityForResult; forPuzzle != null }

        val puzzle = Robolectric.buildActivity(QBPuzzleBaseActivity::class.java, forPuzzle!!.intent).setup().get()
        assertEquals(2, puzzle.findViewById<RecyclerView>(R.id.puzzle_recycler).adapter!!.itemCount)
        puzzle.findViewById<View>(R.id.puzzle_save).performClick()
        StandIns.await { puzzle.isFinishing }
        assertEquals("图片保存成功", ShadowToast.getTextOfLatestToast())
        // The _data column gives the saved file's path; single() requires exactly one result under
        // DCIM.
        val saved = app.contentResolver.query(gallery, arrayOf("_data"), "relative_path LIKE 'DCIM/%'", null, null)!!
            .use { c -> List(c.count) { c.moveToPosition(it); c.getString(0) } }
        val joined = BitmapFactory.decodeFile(saved.single())
        // Two 100x50 pictures stacked make 100x100. The checks at y=25 (almost no red) and y=75
        // (strong red) fix which picture lies on top.
        assertEquals(listOf(100, 100), listOf(joined.width, joined.height))
        assertTrue(Color.red(joined.getPixel(50, 25)) < 30 && Color.red(joined.getPixel(50, 75)) > 220)

        // Returning RESULT_OK from the puzzle finishes the chooser.
        shadowOf(chooser).receiveResult(forPuzzle!!.intent, Activity.RESULT_OK, null)
        assertTrue(chooser.isFinishing)
    }

    /**
     * A gallery picture that can't be read is refused at the tap; one gone by the time of the puzzle fails it, and the
     * puzzle screen stays open without reporting a save.
     */
    @Test
    fun unreadablePicturesAreRefused() {
        val values = ContentValues().apply { put(MediaStore.Images.Media.DISPLAY_NAME, "broken.png"); put(MediaStore.Images.Media.MIME_TYPE, "image/png") }
        // 64 bytes that are not a valid PNG, inserted without RELATIVE_PATH, so the tap on this
        // picture must fail.
        app.contentResolver.openOutputStream(app.contentResolver.insert(gallery, values)!!)!!.use { it.write(ByteArray(64)) }
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        val chooser = Robolectric.buildActivity(QBChoosePictureBaseActivity::class.java).setup().get()
        chooser.findViewById<RecyclerView>(R.id.choose_picture_recycler_list).findViewHolderForAdapterPosition(0)!!
            .itemView.findViewById<View>(R.id.iv_choose_pic).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("该图片显示错误，请选择其他图片", ShadowToast.getTextOfLatestToast())
        // The refused picture is not counted, so the counter stays 0.
        assertEquals("0", chooser.findViewById<TextView>(R.id.choose_picture_selected_quantity).text.toString())

        // The puzzle screen gets paths to files that do not exist, through the imageUriList extra.
        val intent = Intent(app, QBPuzzleBaseActivity::class.java).putStringArrayListExtra("imageUriList", arrayListOf("/gone/a.png", "/gone/b.png"))
        val puzzle = Robolectric.buildActivity(QBPuzzleBaseActivity::class.java, intent).setup().get()
        puzzle.findViewById<View>(R.id.puzzle_save).performClick()
        // Waits for a second toast, then one more second of looper time so that a late success
        // toast or a finish would be caught.
        StandIns.await { ShadowToast.shownToastCount() > 1 }
        val end = System.currentTimeMillis() + 1000
        StandIns.await { System.currentTimeMillis() > end }
        assertTrue(ShadowToast.showedToast("图片过大，请重新选择图片"))
        assertFalse(ShadowToast.showedToast("图片保存成功"))
        // The puzzle must not set a result or finish, and nothing may be saved under DCIM.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(puzzle).resultCode)
        assertFalse(puzzle.isFinishing)
        assertEquals(0, app.contentResolver.query(gallery, null, "relative_path LIKE 'DCIM/%'", null, null)!!.use { it.count })
    }

    /** The selection outlives a reload of the gallery (back from the puzzle); a picture gone meanwhile can still be taken off the strip. */
    @Test
    fun theSelectionOutlivesAReload() {
        galleryPicture("a", Color.RED)
        galleryPicture("b", Color.GREEN)
        galleryPicture("c", Color.BLUE)
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        val controller = Robolectric.buildActivity(QBChoosePictureBaseActivity::class.java).setup()
        val chooser = controller.get()
        val grid = chooser.findViewById<RecyclerView>(R.id.choose_picture_recycler_list)
        val pick = { position: Int ->
            grid.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(R.id.iv_choose_pic).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        pick(0)
        pick(1)
        // choosePicUrlList holds the picked paths in pick order; the first is deleted from disk
        // before the reload.
        val gone = chooser.choosePicUrlList[0]
        File(gone).delete()
        // Runs the chooser through pause, stop, restart, start and resume; afterwards the grid
        // lists only the two files left.
        controller.pause().stop().restart().start().resume()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, grid.adapter!!.itemCount)
        val kept = chooser.choosePicUrlList[1]
        // Only the kept picture is still checked in the grid's data.
        assertEquals(listOf(kept), chooser.jigsawChoosePicAdapter!!.data.filter { it.isChecked }.map { it.url })

        // The first cell of the checked strip still holds the deleted picture; tapping its state
        // icon removes it, leaving only the kept one.
        chooser.findViewById<RecyclerView>(R.id.choose_picture_recycler_checked).findViewHolderForAdapterPosition(0)!!
            .itemView.findViewById<View>(R.id.iv_choose_state).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(kept), chooser.choosePicUrlList)
        // Tapping the kept picture's cell in the grid unselects it, emptying the list and
        // resetting the counter to 0.
        pick(chooser.jigsawChoosePicAdapter!!.data.indexOfFirst { it.url == kept })
        assertEquals(emptyList<String>(), chooser.choosePicUrlList)
        assertEquals("0", chooser.findViewById<TextView>(R.id.choose_picture_selected_quantity).text.toString())
    }
}
