/*
 * Drives the documents tab of QBMainActivity under Robolectric, from saved rows to what the list
 * shows and what each tap opens. Rows are written through QBCameraViewModel.insertFile and read
 * back through QBMainRepository. The tab's RecyclerView is measured and laid out by hand to read
 * its titles in order. Taps go through the main looper with a gap before each one. A folder is a
 * bean whose children are stored as Gson JSON in fileDaoBeans, with level marking how deep a child
 * sits. Nested children never get rows of their own.
 */
package com.qs.tool.kilomanter.ui.mine

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.qs.tool.kilomanter.R
import com.qs.tool.kilomanter.StandIns
import com.qs.tool.kilomanter.dao.FileDaoBean
import com.qs.tool.kilomanter.dao.Photo
import com.qs.tool.kilomanter.repository.QBMainRepository
import com.qs.tool.kilomanter.ui.camera.QBPhotoPreviewActivity
import com.qs.tool.kilomanter.ui.home.QBComplateActivity
import com.qs.tool.kilomanter.ui.home.QBMainActivity
import com.qs.tool.kilomanter.vm.QBCameraViewModel
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class QBMineDocumentFragmentTest {
    /**
     * Both are resolved from Koin's GlobalContext, which throws unless the application has started
     * Koin before this class is built.
     */
    private val viewModel: QBCameraViewModel = GlobalContext.get().get()
    private val repository: QBMainRepository = GlobalContext.get().get()
    /**
     * Three JPEG files, p1.jpg to p3.jpg, are written into the app's filesDir when the test class
     * is constructed; pages[0..2] holds their absolute paths.
     */
    private val pages = (1..3).map { picture("p$it.jpg") }

    private fun picture(name: String): String {
        // Headless mode is set before ImageIO runs so that AWT needs no display.
        System.setProperty("java.awt.headless", "true")
        val file = File(RuntimeEnvironment.getApplication().filesDir, name)
        // A blank 40x30 RGB picture; these tests compare only paths, never pixels.
        ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", file)
        return file.absolutePath
    }

    /**
     * Lists are stored as Gson JSON strings, and a null list leaves its field null. A bean is a
     * folder exactly when children is given, even as an empty list.
     */
    private fun bean(title: String, time: Long, type: Int = 0, images: List<String>? = null, children: List<FileDaoBean>? = null) =
        FileDaoBean().apply {
            this.title = title; creatTime = time; this.type = type; cardType = ""
            this.images = images?.let { Gson().toJson(it) }
            isFolder = children != null
            fileDaoBeans = children?.let { Gson().toJson(it) }
        }

    /** Saved as the preview saves a document: through the view model's insertFile. */
    private fun save(vararg beans: FileDaoBean) = beans.forEachIndexed { i, it ->
        viewModel.insertFile(it, "save_insert")
        // Each insert is awaited before the next starts, so rows are stored in argument order.
        // This assumes the store starts empty; with rows already present the size check would pass
        // too early.
        StandIns.await { stored().size == i + 1 }
    }

    private fun stored() = runBlocking { repository.getFileList() }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** A tap, a second after the last one (the screens ignore quicker repeats). */
    private fun tap(view: View) {
        // Advancing the paused main looper by 1100 ms also runs anything posted during that time
        // before the click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
        view.performClick()
        idle()
    }

    /** The app's start, on its documents tab. */
    private fun host() = Robolectric.buildActivity(QBMainActivity::class.java).setup().also {
        // setup() takes the activity through create, start and resume; the tab can only be tapped
        // after that.
        tap(it.get().findViewById(R.id.tv_tab_document))
    }

    /**
     * The cast fails if fl_content holds another tab's fragment, so call this only after host()
     * has switched tabs.
     */
    private val QBMainActivity.fragment get() = supportFragmentManager.findFragmentById(R.id.fl_content) as QBMineDocumentFragment

    private fun QBMainActivity.list() = fragment.requireView().findViewById<RecyclerView>(R.id.rv_document)

    /** The titles the list shows, top down. */
    private fun QBMainActivity.shown(): List<String> {
        idle()
        val list = list()
        // Rows are laid out at 480x4000 so the adapter binds them. The height keeps every row of
        // these tests as a child, so child order matches list order.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 4000)
        return (0 until list.childCount).map { list.getChildAt(it) }.map {
            // Folder rows show ly_fold and carry their title in tv__fold_title; document rows use
            // tv_doc_title.
            if (it.findViewById<View>(R.id.ly_fold).visibility == View.VISIBLE) it.findViewById<TextView>(R.id.tv__fold_title).text.toString()
            else it.findViewById<TextView>(R.id.tv_doc_title).text.toString()
        }
    }

    private fun QBMainActivity.open(title: String) {
        // The title must be on screen: the index from shown() is used as a child index of the same
        // layout.
        tap(list().getChildAt(shown().indexOf(title)))
    }

    private fun QBMainActivity.view(id: Int) = fragment.requireView().findViewById<View>(id)

    private fun complate(intent: Intent): QBComplateActivity {
        val screen = Robolectric.buildActivity(QBComplateActivity::class.java, intent).setup().get()
        // The call waits until reading fileDaoBean stops throwing, which means the screen has
        // loaded its document.
        StandIns.await { runCatching { screen.fileDaoBean }.isSuccess }
        return screen
    }

    /**
     * Tree: d资料 (4000) holds e笔记 (5000, type 1, one page, level 1) and f子 (6000, level 1). f子
     * holds g票据 (7000, three pages, level 2).
     */
    private fun folder() = bean("d资料", 4000, children = listOf(
        bean("e笔记", 5000, 1, listOf(pages[1])).apply { level = 1 },
        bean("f子", 6000, children = listOf(bean("g票据", 7000, 0, pages).apply { level = 2 })).apply { level = 1 }))

    @Test
    fun documentsAreListedSortedOpenedRenamedAndBatchDeletedAndFoldersOpenTwoLevelsDeep() {
        // Creation times are b 3000, c 1000, a 2000 and the folder d 4000. Types are c 2, a 3 and
        // b 0.
        save(bean("b合同", 3000, 0, pages), bean("c发票", 1000, 2, pages.take(1)), bean("a红酒", 2000, 3, pages.take(1)), folder())
        val controller = host()
        val host = controller.get()
        // The default order is newest creatTime first: d 4000, b 3000, a 2000, c 1000.
        assertEquals(listOf("d资料", "b合同", "a红酒", "c发票"), host.shown())

        // Each option maps to the order the list must show after it is chosen. For example, time
        // up is c 1000, a 2000, b 3000, d 4000. The ASCII first letters of the titles decide both
        // name orders.
        val orders = listOf(
            R.id.select_time_sort_up to listOf("c发票", "a红酒", "b合同", "d资料"),
            R.id.select_floder_sort to listOf("d资料", "c发票", "a红酒", "b合同"),
            R.id.select_name_sort_up to listOf("a红酒", "b合同", "c发票", "d资料"),
            R.id.select_name_sort_down to listOf("d资料", "c发票", "b合同", "a红酒"),
            R.id.select_file_sort to listOf("c发票", "b合同", "a红酒", "d资料"),
            R.id.select_time_sort_down to listOf("d资料", "b合同", "a红酒", "c发票"))
        for ((option, order) in orders) {
            tap(host.view(R.id.iv_sort))
            // The radio button on the sort dialog's view is clicked directly, with no tap delay.
            // shown() idles the looper before it reads the list.
            host.fragment.sortDialog!!.requireView().findViewById<RadioButton>(option).performClick()
            assertEquals(order, host.shown())
        }

        // A recognition result opens in the preview, with its pages.
        host.open("a红酒")
        // nextStartedActivity removes the intent from the shadow's queue, so each intent is
        // checked once.
        val preview = shadowOf(host).nextStartedActivity
        assertEquals(QBPhotoPreviewActivity::class.java.name, preview.component!!.className)
        // The Photo extra carries the page paths decoded from the bean's images JSON.
        assertEquals(pages.take(1), preview.getParcelableExtra<Photo>("photos")!!.paths)

        // A scan opens on its own screen: renamed, then two of its three pages deleted at once.
        host.open("b合同")
        val screen = complate(shadowOf(host).nextStartedActivity)
        tap(screen.findViewById(R.id.tv_share))
        val share = screen.GXShareDialog!!.requireView()
        share.findViewById<EditText>(R.id.et_share_name).setText("b合同改")
        share.findViewById<View>(R.id.tv_share_rename).performClick()
        // The rename is stored asynchronously, so the test polls the repository before checking
        // the title bar.
        StandIns.await { stored().any { it.title == "b合同改" } }
        assertEquals("b合同改", screen.findViewById<TextView>(R.id.tv_title).text.toString())

        tap(screen.findViewById(R.id.tv_right))
        val choose = screen.findViewById<RecyclerView>(R.id.ry_photo_choose)
        // measure(0, 0) passes UNSPECIFIED specs; the layout then binds holders for all three
        // pages.
        choose.measure(0, 0); choose.layout(0, 0, 480, 2000)
        // Choosing pages 0 and 2 leaves pages[1] as the only page.
        listOf(0, 2).forEach { choose.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<View>(R.id.iv_choose_state).performClick() }
        assertEquals("已选择图片2张", screen.findViewById<TextView>(R.id.tv_title).text.toString())
        tap(screen.findViewById(R.id.tv_delete))
        // tv_right reading 批量 again marks the end of batch mode after the delete.
        StandIns.await { screen.findViewById<TextView>(R.id.tv_right).text.toString() == "批量" }
        assertEquals(Gson().toJson(listOf(pages[1])), stored().single { it.title == "b合同改" }.images)
        assertEquals(listOf(pages[1]), screen.mAdapter.data)

        // A page added from the camera (600), then the pages as edited in the preview (1008, answered with 1009).
        tap(screen.findViewById(R.id.tv_add))
        val camera = shadowOf(screen).nextStartedActivityForResult
        // The request code 600 and the extra isSelectorqNumber 19 are checked as the camera screen
        // receives them.
        assertEquals(listOf(600, 19), listOf(camera.requestCode, camera.intent.getIntExtra("isSelectorqNumber", 0)))
        // Result code 999 appends the returned page, so images becomes [pages[1], pages[2]].
        shadowOf(screen).receiveResult(camera.intent, 999, Intent().putExtra("photos", Photo(mutableListOf(pages[2]), "0", "", "", 0, 9)))
        StandIns.await { stored().single { it.title == "b合同改" }.images == Gson().toJson(listOf(pages[1], pages[2])) }
        tap(screen.findViewById(R.id.tv_edit))
        val edit = shadowOf(screen).nextStartedActivityForResult
        assertEquals(listOf(pages[1], pages[2]), edit.intent.getParcelableExtra<Photo>("photos")!!.paths)
        // Result 1009 replaces the page list with the returned one instead of appending:
        // [pages[1], pages[2]] becomes [pages[2]].
        shadowOf(screen).receiveResult(edit.intent, 1009, Intent().putExtra("photos", Photo(mutableListOf(pages[2]), "0", "", "", 0, 3000)))
        StandIns.await { stored().single { it.title == "b合同改" }.images == Gson().toJson(listOf(pages[2])) }
        assertEquals(listOf(pages[2]), screen.mAdapter.data)

        // Back on the tab, the list is read again.
        controller.pause().resume()
        // The reload is asynchronous, so the test waits for the renamed title to appear.
        StandIns.await { host.shown().contains("b合同改") }

        host.open("d资料")
        // Inside the folder, children are also shown newest first: f子 6000 before e笔记 5000.
        assertEquals(listOf("f子", "e笔记"), host.shown())
        assertEquals(View.VISIBLE, host.view(R.id.tv_back_level).visibility)
        host.open("f子")
        assertEquals(listOf("g票据"), host.shown())
        // Adding a folder is hidden at the second level, so folders nest at most two deep.
        assertEquals(View.GONE, host.view(R.id.iv_add_fold).visibility)
        host.open("g票据")
        val deep = shadowOf(host).nextStartedActivity
        // A nested document has no row of its own, so the intent carries the top-level folder's
        // row id, and Photo.level gives the depth.
        assertEquals(stored().single { it.title == "d资料" }.id, deep.getIntExtra("id", 0))
        assertEquals(2, deep.getParcelableExtra<Photo>("photos")!!.level)
        // Back goes up exactly one level, to d资料's children.
        tap(host.view(R.id.tv_back_level))
        assertEquals(listOf("f子", "e笔记"), host.shown())

        // New folders: inside the open one, and at the top level.
        tap(host.view(R.id.iv_add_fold))
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.et_dialog_content).setText("h新")
        dialog.findViewById<View>(R.id.tv_dialog_confirm).performClick()
        StandIns.await { host.shown() == listOf("h新", "f子", "e笔记") }
        // A folder made inside d资料 is written into d资料's fileDaoBeans JSON and gets no row of its
        // own.
        assertTrue(stored().single { it.title == "d资料" }.fileDaoBeans!!.contains("h新"))
        tap(host.view(R.id.tv_back_level))
        tap(host.view(R.id.iv_add_fold))
        ShadowDialog.getLatestDialog().run {
            findViewById<EditText>(R.id.et_dialog_content).setText("i顶")
            findViewById<View>(R.id.tv_dialog_confirm).performClick()
        }
        StandIns.await { host.shown().firstOrNull() == "i顶" }
        // A folder made at the top level becomes its own row with isFolder set.
        assertTrue(stored().single { it.title == "i顶" }.isFolder)
    }

    @Test
    fun emptyNameIsRefusedAndDeletingEveryPageRemovesTheDocument() {
        save(bean("b合同", 3000, 0, pages), folder())
        val host = host().get()
        host.open("b合同")
        val screen = complate(shadowOf(host).nextStartedActivity)
        tap(screen.findViewById(R.id.tv_share))
        screen.GXShareDialog!!.requireView().run {
            findViewById<EditText>(R.id.et_share_name).setText("")
            findViewById<View>(R.id.tv_share_rename).performClick()
        }
        idle()
        // An empty name shows a toast; the title bar and the stored row both keep b合同.
        assertEquals("请输入文件名", ShadowToast.getTextOfLatestToast())
        assertEquals("b合同", screen.findViewById<TextView>(R.id.tv_title).text.toString())
        assertEquals("b合同", stored().single { !it.isFolder }.title)

        // All pages chosen: the document goes, and its screen closes.
        tap(screen.findViewById(R.id.tv_right))
        // The first tap on tv_right enters batch mode. The second is the tap that chooses every
        // page here.
        tap(screen.findViewById(R.id.tv_right))
        tap(screen.findViewById(R.id.tv_delete))
        StandIns.await { screen.isFinishing }
        // Only the folder row is left after the document is removed.
        assertEquals(listOf("d资料"), stored().map { it.title })

        // The same two levels down: the document leaves its folder.
        val top = host().get()
        top.open("d资料"); top.open("f子"); top.open("g票据")
        val deep = complate(shadowOf(top).nextStartedActivity)
        tap(deep.findViewById(R.id.tv_right))
        tap(deep.findViewById(R.id.tv_right))
        tap(deep.findViewById(R.id.tv_delete))
        StandIns.await { deep.isFinishing }
        // single() holds because only d资料 is stored; its children JSON no longer names g票据.
        assertTrue(!stored().single().fileDaoBeans!!.contains("g票据"))
    }

    /** A document without pages is still listed as a document, under its own title. */
    @Test
    fun documentWithoutPagesShowsItsTitle() {
        // a空 is saved with images left null and creatTime 1000, so it sorts after the folder at
        // 4000.
        save(folder(), bean("a空", 1000))
        assertEquals(listOf("d资料", "a空"), host().get().shown())
    }
}
