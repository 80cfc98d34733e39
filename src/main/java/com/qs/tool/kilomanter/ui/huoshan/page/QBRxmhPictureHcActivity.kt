/*
 * Shows a picture given by path and lets the user switch between the source and five comic styles,
 * then save the chosen one to the gallery. Each style button runs through loadAppReward, sets
 * imageType and calls toCreateComicImage, which either shows a cached bitmap or starts loadRxml.
 * loadRxml compresses the source with Luban, Base64-encodes it and sends it to QBHSUtils.loadHS,
 * and the returned Base64 string goes through loadFinish into the bitmap slot for the requested
 * style. imageType is the shared state: initSelect highlights from it and toPictureComposition
 * picks what to save from it.
 */
package com.qs.tool.kilomanter.ui.huoshan.page

import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.qs.tool.kilomanter.R
import com.qs.tool.kilomanter.ext.loadAppReward
import com.qs.tool.kilomanter.ext.loadFull
import com.qs.tool.kilomanter.ui.base.BaseQBActivity
import com.qs.tool.kilomanter.ui.huoshan.QBHSCallBack
import com.qs.tool.kilomanter.ui.huoshan.QBHSUtils
import com.qs.tool.kilomanter.ui.huoshan.QBLoadingDialog
import com.qs.tool.kilomanter.ui.huoshan.QBRXMHFailDialog
import com.qs.tool.kilomanter.util.QBBase64Util
import com.qs.tool.kilomanter.util.QBFileUtils
import com.qs.tool.kilomanter.util.QBRxUtils
import com.qs.tool.kilomanter.util.QBStatusBarUtil
import com.qs.tool.kilomanter.util.QBToastUtils

import top.zibin.luban.Luban
import top.zibin.luban.OnCompressListener

import java.io.File

class QBRxmhPictureHcActivity : BaseQBActivity() {

    /**
     * One loading dialog, created lazily by loading and reused for every later request.
     */
    private var yjLoadingDialog: QBLoadingDialog? = null

    /**
     * Source image path from the "imageUri" extra; it serves both as a Glide model and as a file
     * path for Luban and readFileByBytes, so it must name a readable local file.
     */
    var imageUris: String? = null
    /**
     * Read from the "contentType" extra with default 1 and passed unchanged as the first argument
     * of loadHS.
     */
    var type = 1
    /**
     * Selected style in 0..5: 0 is the source, and 1..5 map to the keys in loadRxml and to
     * bitmap1..bitmap5; for example 3 means "hkcartoon" stored in bitmap3.
     */
    var imageType = 0
    /**
     * Per-style result cache: a slot stays null until loadFinish fills it and is never cleared, so
     * returning to a style shows the stored bitmap without a new request.
     */
    var bitmap1: Bitmap? = null
    var bitmap2: Bitmap? = null
    var bitmap3: Bitmap? = null
    var bitmap4: Bitmap? = null
    var bitmap5: Bitmap? = null
    override fun setLayoutId(): Int {
        return R.layout.qt_activity_picture_rlmh
    }

    /**
     * Only the view_select_N whose N equals imageType is visible; a value outside 0..5 hides all
     * six.
     */
    private fun initSelect(){
        findViewById<View>(R.id.view_select_0).visibility = if (imageType == 0) View.VISIBLE else View.GONE
        findViewById<View>(R.id.view_select_1).visibility = if (imageType == 1) View.VISIBLE else View.GONE
        findViewById<View>(R.id.view_select_2).visibility = if (imageType == 2) View.VISIBLE else View.GONE
        findViewById<View>(R.id.view_select_3).visibility = if (imageType == 3) View.VISIBLE else View.GONE
        findViewById<View>(R.id.view_select_4).visibility = if (imageType == 4) View.VISIBLE else View.GONE
        findViewById<View>(R.id.view_select_5).visibility = if (imageType == 5) View.VISIBLE else View.GONE
    }

    override fun initView(savedInstanceState: Bundle?) {
        QBStatusBarUtil.setPaddingSmart(this, findViewById(R.id.rl))
        type = intent.getIntExtra("contentType", 1)
        imageUris = intent?.getStringExtra("imageUri")

        // Both views start with the source; iv_picture is later replaced by style results while
        // iv_yuantu keeps the source.
        Glide.with(this@QBRxmhPictureHcActivity).load(imageUris).into(findViewById<ImageView>(R.id.iv_picture))
        Glide.with(this@QBRxmhPictureHcActivity).load(imageUris).placeholder(R.mipmap.camera_default_pic).into(findViewById<ImageView>(R.id.iv_yuantu))

        // Starting on the source means saving straight away copies the original picture.
        imageType = 0
        initSelect()
        // The save only runs inside the loadFull callback, so nothing is saved unless that
        // callback fires.
        QBRxUtils.doubleClick(findViewById(R.id.tv_save), object :QBRxUtils.OnEvent{
            override fun onEventClick() {
                loadFull(this@QBRxmhPictureHcActivity){
                    toPictureComposition()
                }
            }
        })

        findViewById<ImageView>(R.id.iv_close).setOnClickListener {
            finish()
        }


        QBRxUtils.doubleClick(findViewById(R.id.rl_yutu), object :QBRxUtils.OnEvent{
            override fun onEventClick() {
                // imageType changes only inside the loadAppReward callback, right before
                // toCreateComicImage reads it, so the highlight and the picture change together.
                loadAppReward(this@QBRxmhPictureHcActivity){
                    imageType = 0
                    toCreateComicImage()
                }
            }
        })

        QBRxUtils.doubleClick(findViewById(R.id.rl_rmf), object :QBRxUtils.OnEvent{
            override fun onEventClick() {
                loadAppReward(this@QBRxmhPictureHcActivity){
                    imageType = 1
                    toCreateComicImage()
                }
            }
        })

        QBRxUtils.doubleClick(findViewById(R.id.rl_qtrmf), object :QBRxUtils.OnEvent{
            override fun onEventClick() {
                loadAppReward(this@QBRxmhPictureHcActivity){
                    imageType = 2
                    toCreateComicImage()
                }
            }
        })

        QBRxUtils.doubleClick(findViewById(R.id.rl_qtgmf), object :QBRxUtils.OnEvent{
            override fun onEventClick() {
                loadAppReward(this@QBRxmhPictureHcActivity){
                    imageType = 3
                    toCreateComicImage()
                }
            }
        })

        QBRxUtils.doubleClick(findViewById(R.id.rl_fgmh), object :QBRxUtils.OnEvent{
            override fun onEventClick() {
                loadAppReward(this@QBRxmhPictureHcActivity){
                    imageType = 4
                    toCreateComicImage()
                }
            }
        })

        QBRxUtils.doubleClick(findViewById(R.id.rl_mengm), object :QBRxUtils.OnEvent{
            override fun onEventClick() {
                loadAppReward(this@QBRxmhPictureHcActivity){
                    imageType = 5
                    toCreateComicImage()
                }
            }
        })
    }

    override fun initData() {

    }

    /**
     * The default style is imageType read at call time, while loadRxml passes the style captured
     * when its request began. Style 0 or any value outside 1..5 matches no branch and decodes
     * nothing; a later result for the same style replaces the slot.
     */
    fun loadFinish(data: String, style: Int = imageType){
        if (isDestroyed) return
        when(style){
            1 -> {
                bitmap1 = QBFileUtils.bytes2Bitmap(QBBase64Util.decode(data))
                Glide.with(this@QBRxmhPictureHcActivity).load(bitmap1).into(findViewById<ImageView>(R.id.iv_picture))


            }
            2 -> {
                bitmap2 = QBFileUtils.bytes2Bitmap(QBBase64Util.decode(data))
                Glide.with(this@QBRxmhPictureHcActivity).load(bitmap2).into(findViewById<ImageView>(R.id.iv_picture))

            }
            3 -> {
                bitmap3 = QBFileUtils.bytes2Bitmap(QBBase64Util.decode(data))
                Glide.with(this@QBRxmhPictureHcActivity).load(bitmap3).into(findViewById<ImageView>(R.id.iv_picture))
            }
            4 -> {
                bitmap4 = QBFileUtils.bytes2Bitmap(QBBase64Util.decode(data))
                Glide.with(this@QBRxmhPictureHcActivity).load(bitmap4).into(findViewById<ImageView>(R.id.iv_picture))
            }
            5 -> {
                bitmap5 = QBFileUtils.bytes2Bitmap(QBBase64Util.decode(data))
                Glide.with(this@QBRxmhPictureHcActivity).load(bitmap5).into(findViewById<ImageView>(R.id.iv_picture))
            }
        }
    }


    /**
     * The dialog is shown in both branches; the null check only keeps a single instance across
     * requests.
     */
    private fun loading(){
        if (yjLoadingDialog == null){
            yjLoadingDialog = QBLoadingDialog(this@QBRxmhPictureHcActivity)
            yjLoadingDialog!!.show()
        }else{
            yjLoadingDialog!!.show()
        }
    }




    /**
     * Runs at the start of toCreateComicImage so the highlight follows the new imageType before a
     * cached or loaded picture is shown.
     */
    private fun resetui(){
        initSelect()
        Glide.with(this@QBRxmhPictureHcActivity).load("").into(findViewById<ImageView>(R.id.iv_picture))
    }

    /**
     * The file is saved first, then its path is recorded in MediaStore, then a scan is requested
     * for the same path. A MediaStore that refuses the row (Android 10 and later refuse "_data")
     * leaves the scan to register the file, as in the picture chooser; any other failure keeps
     * the activity open.
     */
    private fun savePicture(bitmap: Bitmap? = null) {
        // An exception from saveBitmap or sendBroadcast lands in the outer catch and shows the
        // "保存失败" toast.
        try {
            if (bitmap != null){
                // 首先保存图片
                val path = QBFileUtils.saveBitmap(bitmap, this)

                // 其次把文件插入到系统图库
                try {
                    // The row carries only the saved path and a JPEG MIME type; the Uri returned
                    // by insert is not used.
                    val values = ContentValues()
                    values.put(MediaStore.Images.Media.DATA, path)
                    values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                    contentResolver.insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values
                    )
                } catch (e: Exception) {
                }
                // 最后通知图库更新
                sendBroadcast(
                    Intent(
                        Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                        Uri.parse("file://$path")
                    )
                )
                // Only this successful path closes the activity.
                QBToastUtils.showLong("保存完成")
                finish()
            }else{
                QBToastUtils.showLong("图像合成失败，请重新合成")
            }
        } catch (e: Exception) {
            e.printStackTrace()
            QBToastUtils.showLong( "保存失败")
        }
    }

    /**
     * Saving uses the bitmap cached for the current style. If that style has not produced a result
     * yet, the bitmap is null and the user is asked to compose again. Style 0 saves the source
     * image read from imageUris instead.
     */
    fun toPictureComposition() {
        // An imageType outside 0..5 matches no branch, so the save button then does nothing.
        when(imageType){
            1 -> {
                savePicture(bitmap1 )
            }
            2 -> {
                savePicture(bitmap2)
            }
            3 -> {
                savePicture(bitmap3)
            }
            4 -> {
                savePicture(bitmap4)
            }
            5 -> {
                savePicture(bitmap5)
            }
            0 -> {
                // Style 0 reads the bytes at imageUris, decodes them and writes a fresh copy
                // through saveBitmap; unlike styles 1 to 5 this path has no try block and no
                // MediaStore insert.
                val path = QBFileUtils.saveBitmap(QBFileUtils.bytes2Bitmap(QBFileUtils.readFileByBytes(imageUris)), this)
                sendBroadcast(
                    Intent(
                        Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                        Uri.parse("file://$path")
                    )
                )
                QBToastUtils.showLong("保存完成")
                finish()
            }
        }
    }

    /**
     * A filled slot is shown at once; only a null slot starts a network request through loadRxml.
     */
    fun toCreateComicImage() {
        resetui()
        when(imageType){
            1 -> {
                if (bitmap1 == null){
                    loadRxml()
                }else{
                    Glide.with(this@QBRxmhPictureHcActivity).load(bitmap1).into(findViewById<ImageView>(R.id.iv_picture))
                }
            }
            2 -> {
                if (bitmap2 == null){
                    loadRxml()
                }else{
                    Glide.with(this@QBRxmhPictureHcActivity).load(bitmap2).into(findViewById<ImageView>(R.id.iv_picture))
                }
            }
            3 -> {
                if (bitmap3 == null){
                    loadRxml()
                }else{
                    Glide.with(this@QBRxmhPictureHcActivity).load(bitmap3).into(findViewById<ImageView>(R.id.iv_picture))
                }
            }
            4 -> {
                if (bitmap4 == null){
                    loadRxml()
                }else{
                    Glide.with(this@QBRxmhPictureHcActivity).load(bitmap4).into(findViewById<ImageView>(R.id.iv_picture))
                }
            }
            5 -> {
                if (bitmap5 == null){
                    loadRxml()
                }else{
                    Glide.with(this@QBRxmhPictureHcActivity).load(bitmap5).into(findViewById<ImageView>(R.id.iv_picture))
                }
            }
            // The source never needs a request, so it is simply reloaded from imageUris.
            0 -> {
                Glide.with(this@QBRxmhPictureHcActivity).load(imageUris).into(findViewById<ImageView>(R.id.iv_picture))
            }
        }
    }

    fun loadRxml(){
        loading()
        // Maps the selected style to the key sent to loadHS; for example imageType 2 gives
        // "jpcartoon".
        var cartoonType = when(imageType) {
            1 -> {
                "jpcartoon_head"
            }
            2 -> {
                "jpcartoon"
            }
            3 -> {
                "hkcartoon"
            }
            4 -> {
                "classic_cartoon"
            }
            5 -> {
                "tccartoon"
            }
            else -> {
                ""
            }
        }
        // Style 0 or an unknown value gives an empty key: unLoading(false) dismisses the loading
        // dialog just shown, shows the failure dialog, and nothing is sent.
        if (cartoonType.isEmpty()){
            unLoading(false)
            return
        }
        val style = imageType
        // Luban compresses off the main thread and calls back on it; loadHS's callbacks come from
        // its own thread, so every UI change below goes through runOnUiThread.
        Luban.with(this)
            .load(QBFileUtils.getFileByPath(imageUris))
            .ignoreBy(100)
            .setCompressListener(object : OnCompressListener {
            // Nothing to do here because loading() already showed the dialog.
            override fun onStart() {
            }

            // A compression failure ends the same way as a failed request: loading dialog
            // dismissed and failure dialog shown.
            override fun onError(e: Throwable) {
                runOnUiThread {
                    unLoading(false)
                }
            }

            // The compressed file is read back and Base64-encoded; the empty strings and -1 are
            // passed to loadHS as they are.
            override fun onSuccess(result: File?) {
                val base64 = QBBase64Util.encode(
                    QBFileUtils.readFileByBytes(
                        result?.absolutePath
                    )
                )
                // The style key and style are read from imageType when the request starts, so
                // changing the selection while the request is in flight changes neither which
                // style is requested nor the slot its result is stored in.
                QBHSUtils().loadHS(type,base64, "",cartoonType,-1,"",object :QBHSCallBack{
                    // unLoading(true) only dismisses the loading dialog; loadFinish then stores
                    // the result in the slot for the captured style and shows it.
                    override fun finish(data: String) {
                        runOnUiThread {
                            unLoading(true)
                            loadFinish(data, style)
                        }
                    }

                    override fun error() {
                        runOnUiThread {
                            unLoading(false)
                        }
                    }

                })
            }

        }).launch()

    }

    /**
     * Passing false shows the failure dialog while the page is open, even if no loading dialog is.
     * The loading dialog is only dismissed if it exists and is still showing.
     */
    fun unLoading(flag: Boolean){
        // A request that ends after the page is destroyed has no window left for its dialogs.
        if (isDestroyed) return
        // The isFinishing check keeps the failure dialog from opening on a page that is already
        // closing.
        if (!flag && !isFinishing){
            val failDialog = QBRXMHFailDialog(this)
            failDialog.show()
        }

        // Dismissal happens for both outcomes, but only while the dialog exists and is showing.
        if (yjLoadingDialog != null && yjLoadingDialog!!.isShowing){
            if (yjLoadingDialog != null && yjLoadingDialog!!.isShowing){
                yjLoadingDialog?.dismiss()
            }
        }
    }

}
