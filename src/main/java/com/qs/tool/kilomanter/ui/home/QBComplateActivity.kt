/*
 * Opens one saved document, finds its record inside the stored top-level record, and lets the user
 * add, replace, rename, save to the gallery or export its pages as a PDF. initData uses the
 * document's creation time to find its position (childPositon, childTwoPositon). document() then
 * picks the record at the document's level. Each edit writes into that record, and save()
 * re-encodes the nested lists up into fileDaoBean and stores it. photos.paths is the working page
 * list shown by mAdapter, and showOld rereads it from the stored record. The positions must be
 * found before any edit, because document() and save() index the child lists with them.
 */
package com.qs.tool.kilomanter.ui.home

import android.Manifest
import android.content.ContentValues
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.qs.tool.kilomanter.R
import com.qs.tool.kilomanter.adapter.QBPhotoComplateAdapter
import com.qs.tool.kilomanter.adapter.QBPhotoComplateChooseAdapter
import com.qs.tool.kilomanter.bean.QBPhotoAlbumBean
import com.qs.tool.kilomanter.dao.FileDaoBean
import com.qs.tool.kilomanter.dao.Photo
import com.qs.tool.kilomanter.dialog.ShareDialogQB
import com.qs.tool.kilomanter.ui.base.BaseQBVMActivity
import com.qs.tool.kilomanter.ui.huoshan.QBPermissionsTipDialog
import com.qs.tool.kilomanter.ui.zmscan.QBShareFileScan
import com.qs.tool.kilomanter.util.QBMmkvUtil
import com.qs.tool.kilomanter.util.QBPermissionUtil
import com.qs.tool.kilomanter.util.QBRxUtils
import com.qs.tool.kilomanter.util.QBToastUtils
import com.qs.tool.kilomanter.vm.QBCameraViewModel
import com.tbruyelle.rxpermissions2.RxPermissions
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.launch
import org.koin.androidx.viewmodel.ext.android.getViewModel

/**
 * A saved document ("photos", of the stored record "id": the document itself at level 0, else the top-level folder
 * holding it): its pages, with adding (camera, 600), editing (preview, 1008), batch delete, and the share menu (save to
 * the gallery, export a PDF, share, rename). Every change is written into the record at the document's level and
 * stored through the top-level record.
 */
class QBComplateActivity : BaseQBVMActivity<QBCameraViewModel>() {
    /**
     * The document passed in the intent. Its paths are the pages shown and edited, and its level
     * and creation time locate the stored record.
     */
    var photos: Photo? = null
    var paths: MutableList<QBPhotoAlbumBean> = ArrayList()
    /**
     * 0 means the document is the top-level record itself, 1 an entry of that record's folder
     * list, and 2 an entry of a subfolder inside one of those entries.
     */
    var level = 0
    /**
     * The top-level record loaded by id in initData. save() stores this one record whatever the
     * level, so deeper changes must be folded into it first.
     */
    lateinit var fileDaoBean: FileDaoBean
    /**
     * Entries decoded from fileDaoBean.fileDaoBeans at level 1 or 2. childPositon is the document
     * itself at level 1, or the subfolder holding it at level 2.
     */
    var childDatas: MutableList<FileDaoBean> = ArrayList()
    var childPositon = 0
    /**
     * Entries of that subfolder, filled only at level 2. childTwoPositon is the document among
     * them.
     */
    var childTwoDatas: MutableList<FileDaoBean> = ArrayList()
    var childTwoPositon = 0
    /**
     * Reset to 0 by showOld when batch mode is left.
     */
    var isSelectorNumber = 0
    val mAdapter by lazy { QBPhotoComplateAdapter(this) }
    private val chooseAdapter by lazy { QBPhotoComplateChooseAdapter(this) }
    var GXShareDialog: ShareDialogQB? = null
    /**
     * The stored record's type, copied once the record is loaded.
     */
    var contentType = 0
    var cardType: String? = null

    override fun initVM(): QBCameraViewModel = getViewModel()

    override fun setLayoutId() = R.layout.duod_activity_complate

    fun getAdapter() = chooseAdapter

    override fun initView(savedInstanceState: Bundle?) {
        photos = intent.getParcelableExtra("photos")
        // Without a photos extra, level falls back to 0 and the document is taken to be the
        // top-level record.
        level = photos?.level ?: 0
        cardType = photos?.cardType
        findViewById<TextView>(R.id.tv_title).text = photos?.title
        findViewById<RecyclerView>(R.id.ry_photo).apply {
            layoutManager = LinearLayoutManager(this@QBComplateActivity)
            adapter = mAdapter
        }
        findViewById<RecyclerView>(R.id.ry_photo_choose).layoutManager = GridLayoutManager(this, 3)
        // The adapter is given photos.paths itself. onActivityResult changes that list and then
        // resets the adapter with it.
        mAdapter.setNewInstance(photos?.paths)
        findViewById<TextView>(R.id.tv_right).setOnClickListener(QBComplateActivityClickListener(this))
        findViewById<TextView>(R.id.tv_left).setOnClickListener { showOld() }
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
        QBRxUtils.doubleClick(findViewById<TextView>(R.id.tv_delete), DeleteClickListener(this))
        QBRxUtils.doubleClick(findViewById<TextView>(R.id.tv_add), AddPhotoClickListener(this))
        QBRxUtils.doubleClick(findViewById<TextView>(R.id.tv_edit), PreviewClickListener(this))
        QBRxUtils.doubleClick(findViewById<TextView>(R.id.tv_share), QBComplateActivityEventClick(this))
    }

    /** Loads the stored record, and finds the document in its folders by its creation time. */
    override fun initData() {
        // lateinit fileDaoBean is only set inside this coroutine, and document() and save() need
        // it, so edits must not run before the load completes.
        lifecycleScope.launch {
            // A missing id extra reads as 0.
            fileDaoBean = mViewModel.cameraRepository.queryFile(intent.getIntExtra("id", 0))
            val time = photos?.creatTime
            if (level >= 1) {
                // The folder list is stored as a JSON string inside the top-level record.
                childDatas = Gson().fromJson(fileDaoBean.fileDaoBeans, QBComplateActivityFolderEntriesType().type)
                // At level 1 this is the document's own entry, matched by creation time. At level
                // 2 it is overwritten just below.
                childPositon = childDatas.indexOfFirst { it.creatTime == time }
            }
            if (level == 2) {
                // At level 2 the search decodes each non-empty folder's entries and looks for the
                // creation time. For example, folders [A with no entries, B with entries of times
                // 5 and 9] and time 9 give childPositon 1.
                childPositon = childDatas.indexOfFirst { folder ->
                    folder.isFolder && !folder.fileDaoBeans.isNullOrEmpty() &&
                        Gson().fromJson<MutableList<FileDaoBean>>(folder.fileDaoBeans, QBComplateActivitySubfolderEntriesType().type)
                            .any { it.creatTime == time }
                }
                // The found subfolder's entries are decoded, then the document is located among
                // them by the same creation time.
                childTwoDatas = Gson().fromJson(childDatas[childPositon].fileDaoBeans, QBComplateActivitySubfolderEntriesType().type)
                childTwoPositon = childTwoDatas.indexOfFirst { it.creatTime == time }
            }
            // Read only after the positions are set, since document() depends on them.
            contentType = document().type
        }
    }

    override fun startObserve() {}

    /** The stored record of this document. */
    private fun document() = when (level) {
        // Level 0 returns the loaded record itself, so changes made through document() alter
        // fileDaoBean directly.
        0 -> fileDaoBean
        // Levels 1 and 2 return list elements, so changes to them reach storage only once save()
        // re-encodes the lists.
        1 -> childDatas[childPositon]
        else -> childTwoDatas[childTwoPositon]
    }

    /** Back from batch mode: the pages as stored, and the screen as it opened. */
    fun showOld() {
        // The view model's status is replaced with a new, empty LiveData.
        mViewModel.status = MutableLiveData()
        // Each level has its own token class, but all three describe the same nullable list of
        // strings.
        val type = when (level) {
            0 -> QBComplateActivityDocumentImagesType().type
            1 -> QBComplateActivityFolderImagesType().type
            else -> QBComplateActivitySubfolderImagesType().type
        }
        // The pages are reread from the stored record, which discards unsaved batch-mode changes.
        // A null decode becomes an empty list.
        photos!!.paths = Gson().fromJson<MutableList<String>>(document().images, type) ?: ArrayList()
        findViewById<RelativeLayout>(R.id.rly_photo).visibility = View.VISIBLE
        findViewById<RecyclerView>(R.id.ry_photo_choose).visibility = View.GONE
        findViewById<TextView>(R.id.tv_left).visibility = View.GONE
        findViewById<ImageView>(R.id.iv_back).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tv_title).text = photos!!.title
        // The right button gets its batch label back, as when the screen opened.
        findViewById<TextView>(R.id.tv_right).text = "批量"
        findViewById<LinearLayout>(R.id.ly_buttom).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tv_delete).visibility = View.GONE
        isSelectorNumber = 0
        mAdapter.setNewInstance(photos!!.paths)
    }

    /** With storage granted: 1 saves the pages to the gallery, 2 exports them as a PDF; else the tip to settings. */
    fun checkAndRequestPermission(type: Int) {
        // Both storage permissions are requested together, and requestEachCombined reports one
        // result that is granted only when both are.
        val storage = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        RxPermissions(this).requestEachCombined(*storage).subscribe { permission ->
            if (!permission.granted) {
                // Type 2 selects the storage wording of the tip.
                val tip = QBPermissionsTipDialog(this, 2)
                tip.setOnSelectButtonListener(object : QBPermissionsTipDialog.OnSelectQuitListener {
                    override fun sure() = QBPermissionUtil.GoToSetting(this@QBComplateActivity)
                })
                tip.show()
            } else if (type == 1) {
                // Each page is copied byte for byte into a new MediaStore image entry named after
                // its file. A page whose insert returns null is skipped.
                photos!!.paths!!.forEach { path ->
                    val values = ContentValues()
                    values.put(MediaStore.Images.Media.DISPLAY_NAME, File(path).name)
                    values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                    contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)?.let { uri ->
                        contentResolver.openOutputStream(uri)?.use { File(path).inputStream().use { page -> page.copyTo(it) } }
                    }
                }
                QBToastUtils.showShort("图片保存成功")
            } else {
                // PDFs go into a pdf folder under the app's external files directory, or under
                // internal files when getExternalFilesDir returns null.
                val folder = File(getExternalFilesDir(null) ?: filesDir, "pdf")
                folder.mkdirs()
                // The name is the title, or the creation time when the title is null or empty. For
                // example, an empty title and creatTime 42 give 42.pdf.
                val file = File(folder, photos!!.title.orEmpty().ifEmpty { photos!!.creatTime.toString() } + ".pdf")
                // writeBytes replaces any earlier export with the same name.
                file.writeBytes(pdf(photos!!.paths!!))
                QBToastUtils.showShort("导出成功!")
                QBShareFileScan.openPdfByApp(this, file)
            }
        }
    }

    /** A PDF with one page per picture (JPEG, embedded as it is), each page the picture's size. */
    private fun pdf(pages: List<String>): ByteArray {
        // offsets records the byte position where each object starts, in order, for the
        // cross-reference table written at the end.
        val out = ByteArrayOutputStream()
        val offsets = ArrayList<Int>()
        // Each object's number is its position in offsets, so objects must be added in exactly the
        // order that the references in the bodies assume.
        fun add(body: String, stream: ByteArray? = null) {
            offsets.add(out.size())
            out.write("${offsets.size} 0 obj\n$body\n".toByteArray())
            if (stream != null) out.write("stream\n".toByteArray() + stream + "\nendstream\n".toByteArray())
            out.write("endobj\n".toByteArray())
        }
        out.write("%PDF-1.4\n".toByteArray())
        add("<< /Type /Catalog /Pages 2 0 R >>")
        // Numbering is 1 for the catalog, 2 for the page tree, then three objects per picture i:
        // page 3+3i, content 4+3i, image 5+3i. For example, the second picture (i=1) uses 6, 7 and
        // 8, and that matches the add order in the loop.
        add("<< /Type /Pages /Kids [${pages.indices.joinToString(" ") { "${3 + 3 * it} 0 R" }}] /Count ${pages.size} >>")
        pages.forEachIndexed { i, path ->
            val size = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // Only the bounds are decoded, which gives the pixel size without loading the picture.
            // The page is then that many points wide and high.
            BitmapFactory.decodeFile(path, size)
            val (w, h) = size.outWidth to size.outHeight
            // The content stream scales the unit image square up to w by h and draws the image
            // there.
            val draw = "q $w 0 0 $h 0 0 cm /Im0 Do Q".toByteArray()
            // The JPEG bytes are embedded unchanged, to be decoded by the DCTDecode filter named
            // below.
            val jpeg = File(path).readBytes()
            add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 $w $h] /Resources << /XObject << /Im0 ${5 + 3 * i} 0 R >> >> " +
                "/Contents ${4 + 3 * i} 0 R >>")
            add("<< /Length ${draw.size} >>", draw)
            add("<< /Type /XObject /Subtype /Image /Width $w /Height $h /ColorSpace /DeviceRGB /BitsPerComponent 8 " +
                "/Filter /DCTDecode /Length ${jpeg.size} >>", jpeg)
        }
        // startxref must hold this offset, so it is taken before the table is written.
        val xref = out.size()
        // Entry 0 is the fixed free head. Each object then gets a ten-digit offset, so 9 becomes
        // 0000000009. Size counts object 0 too, so it is one more than the object count.
        out.write(("xref\n0 ${offsets.size + 1}\n0000000000 65535 f \n" + offsets.joinToString("") { "%010d 00000 n \n".format(it) } +
            "trailer\n<< /Size ${offsets.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n").toByteArray())
        return out.toByteArray()
    }

    /** Renames the document; an empty name is refused. */
    fun updateNameDao(name: String) {
        // An empty name only shows a toast, and nothing is changed or stored.
        if (name.isEmpty()) return QBToastUtils.showShort("请输入文件名")
        photos!!.title = name
        findViewById<TextView>(R.id.tv_title).text = name
        // The stored record gets the new title too, and save() persists it.
        document().title = name
        save()
    }

    /** Writes the changed record up through its folders and stores the top-level record. */
    private fun save() {
        val gson = Gson()
        // Order matters here. The subfolder list is encoded into its folder entry first, and only
        // then is the folder list encoded into the top-level record, so a level-2 change reaches
        // fileDaoBean.
        if (level == 2) childDatas[childPositon].fileDaoBeans = gson.toJson(childTwoDatas)
        if (level >= 1) fileDaoBean.fileDaoBeans = gson.toJson(childDatas)
        // The tag labels this update in the view model's status, though this screen observes
        // nothing.
        mViewModel.updateFile(fileDaoBean, "complate_update")
        // Sets the same flag that QBScanSaveActivity sets after inserting a document.
        QBMmkvUtil.set("isrefresh", true)
    }

    /** New pages from the camera (600) are added; edited pages from the preview (1009) take the place of the old. */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A result without a photos extra, or without paths, is ignored.
        val result = data?.getParcelableExtra<Photo>("photos")?.paths ?: return
        // Request 600 appends the camera pages to the current list. Request 1008 with result 1009
        // replaces the list with the preview's. Any other pair returns before anything is stored.
        if (requestCode == 600) photos!!.paths!!.addAll(result)
        else if (requestCode == 1008 && resultCode == 1009) photos!!.paths = result
        else return
        // The whole page list is re-encoded into the record at the document's level before save()
        // folds it upward.
        document().images = Gson().toJson(photos!!.paths)
        save()
        mAdapter.setNewInstance(photos!!.paths)
    }
}
