/*
 * Keeps a scan's pages in photos and shows their paths in a ViewPager2 through a Glide-backed
 * adapter. Button taps go to small listener classes that receive this activity. Recognition
 * results arrive through the view model's LiveData and end in showResult or their own observers.
 * Page edits (retake, crop) go through replacePage, which writes the new path into each of photos,
 * copyPhotos and markedPhotos that exists. New images are written to temporary JPEGs by savePage.
 */
package com.qs.tool.kilomanter.ui.camera

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.viewpager2.widget.ViewPager2
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.qs.tool.kilomanter.R
import com.qs.tool.kilomanter.bean.WordsResultBean
import com.qs.tool.kilomanter.dao.Photo
import com.qs.tool.kilomanter.dialog.IdentifyTextDialogQB
import com.qs.tool.kilomanter.dialog.ProgressDialogQB
import com.qs.tool.kilomanter.dialog.QBCommonTipDialog
import com.qs.tool.kilomanter.dialog.QBEditContentDialog
import com.qs.tool.kilomanter.dialog.QBIKnowTipDialog
import com.qs.tool.kilomanter.ext.loadGGNative
import com.qs.tool.kilomanter.ui.base.BaseQBVMActivity
import com.qs.tool.kilomanter.util.QBRxUtils
import com.qs.tool.kilomanter.vm.QBCameraViewModel
import org.koin.androidx.viewmodel.ext.android.getViewModel
import java.io.File
import java.io.Serializable

/**
 * The pages of a scan in a pager with a "n/total" counter, and what can be done with them: confirm (contentType 0/1
 * hand the pages back, 2/5 recognise their text), recognise (3 wine, 4 licence, 7 car, 8 seal, 9 car certificate),
 * retake, delete, crop, watermark and export. Extras: "photos", "contentType", "cardType", "isEdit".
 */
class QBPhotoPreviewActivity : BaseQBVMActivity<QBCameraViewModel>() {
    /**
     * Read from the "photos" extra; its paths list is the one handed to the adapter.
     */
    var photos: Photo? = null
    /**
     * Not set in this class; replacePage keeps its paths in step whenever it is not null.
     */
    var copyPhotos: Photo? = null
    /**
     * addWatermark writes into it with !!, so it must be set, with more than index paths, before a
     * watermark is drawn.
     */
    var markedPhotos: Photo? = null
    /**
     * Dismissed when a recognition result arrives; updateProgress forwards to it.
     */
    var dialogGX: ProgressDialogQB? = null
    var duoDIKnowTipDialogXT: QBIKnowTipDialog? = null
    var commonTipDialog: QBCommonTipDialog? = null
    var editContentDialog: QBEditContentDialog? = null
    /**
     * Null is treated as no words by showIdentifyTextDialog.
     */
    var identifyText: MutableList<WordsResultBean>? = null
    var contentType = 0
    var cardType: String? = null
    var isEdit = false
    /**
     * The page that a retake returning on request 600 replaces.
     */
    var aginIndex = 0
    /**
     * Each item is a file path that Glide loads into the page view.
     */
    val mAdapter: BaseQuickAdapter<String, BaseViewHolder> =
        object : BaseQuickAdapter<String, BaseViewHolder>(R.layout.duod_item_preview_photo) {
            override fun convert(holder: BaseViewHolder, item: String) {
                Glide.with(context).load(item).into(holder.getView<ImageView>(R.id.iv_preview_photo))
            }
        }

    /**
     * Looked up again on each access.
     */
    private val pager get() = findViewById<ViewPager2>(R.id.imgs_viewpager)

    /**
     * Reached lazily through mViewModel, so it is first called in startObserve, after the views
     * are set up.
     */
    override fun initVM(): QBCameraViewModel = getViewModel()

    override fun setLayoutId() = R.layout.duod_activity_photo_preview

    override fun initView(savedInstanceState: Bundle?) {
        // Null when the extra is missing; the later !! uses then throw.
        photos = intent.getParcelableExtra("photos")
        contentType = intent.getIntExtra("contentType", 0)
        cardType = intent.getStringExtra("cardType")
        isEdit = intent.getBooleanExtra("isEdit", false)
        pager.adapter = mAdapter
        pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                // Example: position 0 of 3 pages shows 1/3; the size is read when the page is
                // selected.
                findViewById<TextView>(R.id.tv_photo_number).text = "${position + 1}/${photos?.paths?.size ?: 0}"
            }
        })
        // The pager gets the paths list itself, so changes to it show only after a notify, as in
        // replacePage.
        mAdapter.setNewInstance(photos?.paths)
        val confirm = findViewById<TextView>(R.id.tv_preview_confirm)
        // Only types 0 and 1 keep the layout's own confirm text.
        if (contentType != 0 && contentType != 1) confirm.text = "识别"
        // Types 3, 4, 7, 8 and 9 go to the recognition click handler; every other type goes to
        // PreviewEventListener.
        if (contentType in listOf(3, 4, 7, 8, 9)) {
            QBRxUtils.doubleClick(confirm, PhotoPreviewOnEventClick(this))
        } else {
            QBRxUtils.doubleClick(confirm, PreviewEventListener(this))
        }
        QBRxUtils.doubleClick(findViewById(R.id.tv_preview_retake), QBPhotoPreviewRetakeEvent(this))
        // Delete uses a plain click listener rather than doubleClick, so each rapid tap acts.
        findViewById<View>(R.id.tv_preview_delete).setOnClickListener(DeleteClickListener(this))
        QBRxUtils.doubleClick(findViewById(R.id.tv_preview_crop), QBPhotoPreviewCropEvent(this))
        QBRxUtils.doubleClick(findViewById(R.id.tv_preview_watermark), QBPhotoPreviewWatermarkEvent(this))
        QBRxUtils.doubleClick(findViewById(R.id.tv_preview_export), QBPhotoPreviewExportEvent(this))
        findViewById<View>(R.id.tv_corp_cancel).setOnClickListener { showCrop(false) }
        findViewById<View>(R.id.tv_corp_confirm).setOnClickListener {
            // crop gives null only without a bitmap; otherwise the cut is saved as a new file and
            // replaces the current page in every list.
            findViewById<QBCropView>(R.id.corp_view).crop()?.let { replacePage(pager.currentItem, savePage(it)) }
            showCrop(false)
        }
    }

    override fun initData() {
        // QBPhotoPreviewEmptyCallback is the block run after the native ad; with loadGGNative as
        // it is, it runs at once.
        loadGGNative(this, findViewById<FrameLayout>(R.id.fl_container), QBPhotoPreviewEmptyCallback)
    }

    override fun startObserve() {
        mViewModel.redWineData.observe(this, RedWineResultObserver(this))
        mViewModel.businessLicenseData.observe(this, BusinessLicenseResultObserver(this))
        // A null or empty result list becomes null, which shows the no-result tip; car quality is
        // judged only on words_result being non-null.
        mViewModel.carIdentyData.observe(this, Observer { showResult(2, "carResult", it?.takeUnless { it.result.isNullOrEmpty() }) })
        mViewModel.sealIdentyData.observe(this, Observer { showResult(3, "sealResult", it?.takeUnless { it.result.isNullOrEmpty() }) })
        mViewModel.carQualityData.observe(this, Observer { showResult(4, "carQualityResult", it?.words_result) })
    }

    /** The result screen (typeResult [type], the page too for the car and the seal), or with no result the tip that closes this screen. */
    private fun showResult(type: Int, key: String, result: Serializable?) {
        dialogGX?.dismiss()
        // The tip is made once and reused; its confirm closes this screen.
        if (result == null) {
            if (duoDIKnowTipDialogXT == null) duoDIKnowTipDialogXT = QBIKnowTipDialog(this)
            duoDIKnowTipDialogXT!!.setConfirmListen(object : QBIKnowTipDialog.OnClickListen {
                override fun onClickConfrim() = finish()
            })
            duoDIKnowTipDialogXT!!.show()
            return
        }
        val intent = Intent(this, QBPhotoResultActivity::class.java).putExtra("typeResult", type).putExtra(key, result)
        // Type 4 sends no image; the other types send only the first page's path.
        if (type != 4) intent.putExtra("image", photos!!.paths!![0])
        startActivityForResult(intent, 777)
    }

    fun updateProgress(progress: Int) {
        // The total is the page count, or 0 without photos.
        dialogGX?.updateProgress(progress, photos?.paths?.size ?: 0)
    }

    /** The recognised text, page by page; it is also the text that export writes. */
    fun showIdentifyTextDialog(type: Int) {
        // Words are joined with newlines; a null identifyText makes qrtext null.
        photos?.qrtext = identifyText?.joinToString("\n") { it.words }
        // An empty list is shown when nothing was recognised.
        IdentifyTextDialogQB(this, identifyText ?: mutableListOf()).apply {
            setOnSelectActionListener(IdentifyTextSelectListener(this@QBPhotoPreviewActivity, type))
            showDialog(supportFragmentManager)
        }
    }

    /** Asks before leaving the recognised text unsaved. */
    fun showBackTip() {
        // Made once; its listener is set again on every call.
        if (commonTipDialog == null) commonTipDialog = QBCommonTipDialog(this, "提示", "识别结果还未保存，确定退出吗？")
        commonTipDialog!!.setConfirmListen(object : QBCommonTipDialog.OnClickListen {
            override fun onClickConfrim() = finish()
        })
        commonTipDialog!!.show()
        commonTipDialog!!.setTitle("提示")
        commonTipDialog!!.type = "识别结果还未保存，确定退出吗？"
    }

    /** Shows (or hides) the crop frame over the current page. */
    fun showCrop(show: Boolean) {
        findViewById<View>(R.id.ll_corp).visibility = if (show) View.VISIBLE else View.GONE
        // decodeFile gives null for an unreadable file, leaving the crop view blank; setting
        // bitmap also clears any old frame.
        if (show) findViewById<QBCropView>(R.id.corp_view).bitmap = BitmapFactory.decodeFile(photos!!.paths!![pager.currentItem])
    }

    /** Draws [content] across page [index] and puts the marked copy into markedPhotos. */
    fun addWatermark(bitmap: Bitmap, content: String?, index: Int) {
        // The mutable ARGB_8888 copy lets Canvas draw on it and leaves the input bitmap unchanged.
        val marked = bitmap.copy(Bitmap.Config.ARGB_8888, true)
        val text = content.orEmpty()
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.argb(160, 255, 64, 64)
            // The smaller of a tenth of the width and a size that fits the text into 90% of the
            // width. Example: width 1000 and 20 characters give min(100, 900/20 = 45) = 45;
            // coerceAtLeast(1) avoids dividing by zero for empty text.
            textSize = minOf(marked.width / 10f, marked.width * 0.9f / text.length.coerceAtLeast(1))
        }
        // Centred horizontally; y is the baseline at mid-height, so the text sits just above the
        // middle.
        Canvas(marked).drawText(text, (marked.width - paint.measureText(text)) / 2, marked.height / 2f, paint)
        // Only markedPhotos gets the new path; photos keeps the unmarked page.
        markedPhotos!!.paths!![index] = savePage(marked)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A retake: the new picture takes the place of page aginIndex.
        if (requestCode == 600) {
            // Only the first path of the returned Photo is used; a missing Photo or path leaves
            // the page as it was.
            data?.getParcelableExtra<Photo>("photos")?.paths?.firstOrNull()?.let { replacePage(aginIndex, it) }
        }
    }

    private fun replacePage(index: Int, path: String) {
        for (photo in listOf(photos, copyPhotos, markedPhotos)) {
            // An index past the end of a list is skipped instead of throwing.
            photo?.paths?.let { if (index < it.size) it[index] = path }
        }
        // A whole-list refresh, so the pager rebinds the changed page.
        mAdapter.notifyDataSetChanged()
    }

    private fun savePage(bitmap: Bitmap): String {
        val file = File.createTempFile("IMG_", ".jpg", getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: filesDir)
        // JPEG at quality 90; use closes the stream even if compress throws.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return file.absolutePath
    }
}
