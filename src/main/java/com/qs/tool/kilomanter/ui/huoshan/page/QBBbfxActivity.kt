/*
 * Shows a picked picture and lets the user switch between the original and five processed
 * variants, then save the one selected. Each option tile runs its block through loadAppReward,
 * sets imageType and calls toCreateComicImage, which either shows a cached bitmap or calls
 * loadRxml. loadRxml compresses the file with Luban, Base64-encodes it and sends it through
 * QBHSUtils.loadHS; on the UI thread the callbacks call unLoading and then loadFinish, which
 * caches the decoded result. imageType and the five bitmap slots are the state shared by these
 * methods. The save button runs toPictureComposition through loadFull.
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
import android.widget.RelativeLayout
import android.widget.TextView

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
import com.qs.tool.kilomanter.util.QBSharedPreUtils
import com.qs.tool.kilomanter.util.QBStatusBarUtil
import com.qs.tool.kilomanter.util.QBToastUtils

import top.zibin.luban.Luban
import top.zibin.luban.OnCompressListener

import java.io.File

class QBBbfxActivity : BaseQBActivity() {

    /**
     * Filled from the "imageUri" extra and used both as a Glide source and as a file path for
     * getFileByPath and readFileByBytes; it stays null if the extra is absent.
     */
    private var imageUris: String? = null
    /**
     * Created on the first call to loading() and reused after that, so unLoading can dismiss the
     * same instance.
     */
    private var yjLoadingDialog: QBLoadingDialog? = null
    /**
     * Read from the "contentType" extra, with 1 as the default, and passed unchanged as the first
     * argument of loadHS.
     */
    private var homeDisplayType: Int = 1
    // 0 shows the original picture, 1..5 select a processed variant
    private var imageType = 0

    /**
     * One slot per variant 1..5. A slot is null until loadFinish fills it, and nothing in this
     * class clears it again, so each variant is fetched at most once per successful request.
     */
    var bitmap1: Bitmap? = null
    var bitmap2: Bitmap? = null
    var bitmap3: Bitmap? = null
    var bitmap4: Bitmap? = null
    var bitmap5: Bitmap? = null

    override fun setLayoutId(): Int = R.layout.qt_activity_picture_bbfx

    /**
     * Exactly one of the six markers is visible, the one matching imageType. If imageType were
     * outside 0..5, every marker would be hidden.
     */
    private fun initSelect() {
        findViewById<View>(R.id.view_select_0).visibility = if (imageType == 0) View.VISIBLE
        else View.GONE
        findViewById<View>(R.id.view_select_1).visibility = if (imageType == 1) View.VISIBLE
        else View.GONE
        findViewById<View>(R.id.view_select_2).visibility = if (imageType == 2) View.VISIBLE
        else View.GONE
        findViewById<View>(R.id.view_select_3).visibility = if (imageType == 3) View.VISIBLE
        else View.GONE
        findViewById<View>(R.id.view_select_4).visibility = if (imageType == 4) View.VISIBLE
        else View.GONE
        findViewById<View>(R.id.view_select_5).visibility = if (imageType == 5) View.VISIBLE
        else View.GONE
    }

    /**
     * Decodes the Base64 picture into the bitmap slot matching type (the variant it was requested
     * for, imageType by default) and shows it. The slot acts as a cache: toCreateComicImage only
     * requests a variant again while its slot is still null. Type 0 or out of range stores nothing.
     */
    fun loadFinish(picture: String, type: Int = imageType) {
        // Results arrive asynchronously, possibly after the page is gone, and Glide refuses to
        // start a load for a destroyed activity.
        if (isDestroyed) return
        when(type) {
            1 -> {
                // Whichever type is passed is also displayed. A type-2 result that arrives while
                // imageType is 4 fills bitmap2 and replaces the picture on screen, while the
                // marker still shows 4.
                bitmap1 = QBFileUtils.bytes2Bitmap(QBBase64Util.decode(picture))
                Glide.with(this)
                    .load(bitmap1)
                    .into(findViewById(R.id.iv_picture_bbfx_picture))
            }
            2 -> {
                bitmap2 = QBFileUtils.bytes2Bitmap(QBBase64Util.decode(picture))
                Glide.with(this)
                    .load(bitmap2)
                    .into(findViewById(R.id.iv_picture_bbfx_picture))
            }
            3 -> {
                bitmap3 = QBFileUtils.bytes2Bitmap(QBBase64Util.decode(picture))
                Glide.with(this)
                    .load(bitmap3)
                    .into(findViewById(R.id.iv_picture_bbfx_picture))
            }
            4 -> {
                bitmap4 = QBFileUtils.bytes2Bitmap(QBBase64Util.decode(picture))
                Glide.with(this)
                    .load(bitmap4)
                    .into(findViewById(R.id.iv_picture_bbfx_picture))
            }
            5 -> {
                bitmap5 = QBFileUtils.bytes2Bitmap(QBBase64Util.decode(picture))
                Glide.with(this)
                    .load(bitmap5)
                    .into(findViewById(R.id.iv_picture_bbfx_picture))
            }
            else -> {}
        }
    }

    /**
     * Every request goes through here, so at most one loading dialog instance exists per page.
     */
    private fun loading() {
        var dialog = yjLoadingDialog
        if (dialog != null) {
            dialog.show()
        } else {
            dialog = QBLoadingDialog(this)
            yjLoadingDialog = dialog
            dialog.show()
        }
    }

    /**
     * Updates the selection markers for the imageType just set, then issues a load into the main
     * view before toCreateComicImage decides what to display there.
     */
    private fun resetui() {
        initSelect()
        Glide.with(this)
            .load("")
            .into(findViewById(R.id.iv_picture_bbfx_picture))
    }

    /**
     * A null bitmap means the variant was never fetched or its request failed. The user gets a
     * toast and the page stays open. Any exception thrown further down is caught and also leaves
     * the page open.
     */
    private fun savePicture(bitmap:Bitmap? = null) {
        try {
            if (bitmap == null) {
                QBToastUtils.showLong("图像合成失败，请重新合成")
                return
            }
              // The file written by saveBitmap is then announced to the media scanner through the
              // broadcast, so it shows up in the gallery.
              var path = QBFileUtils.saveBitmap(bitmap,this)
            val values = ContentValues()
            values.put(MediaStore.Images.ImageColumns.DATA, path)
            values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/commic")
            this.sendBroadcast(
                Intent(
                    Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                    Uri.parse("file://$path")
                )
            )
            
            // The saved paths are kept newest first under "templates". For example, ["b","a"]
            // becomes [newPath,"b","a"], and a missing or empty list becomes [newPath].
            var templates = QBSharedPreUtils.getInstance().getDataList<String>("templates")
            if(templates != null && templates!!.size > 0){
                // If saveBitmap returned null, the !! here throws, and the catch below turns that
                // into the failure toast.
                templates!!.add(0,path!!)
            }else{
                templates = mutableListOf()
                templates!!.add(path!!)
            }
            QBSharedPreUtils.getInstance().setDataList("templates",templates)
            QBToastUtils.showLong("保存完成")
            // The page closes only after the path is stored and the toast is shown.
            finish()
        }catch (e:Exception){
            e.printStackTrace()
            QBToastUtils.showLong("保存失败")
        }

    }

    /**
     * Must run after imageType is set. Type 0 reloads the original from imageUris. Types 1..5 show
     * the cached slot, or start loadRxml when the slot is empty; loadFinish then displays the
     * result later.
     */
    fun toCreateComicImage(){
        resetui()
            when (imageType) {
                0 -> Glide.with(this).load(imageUris)
                    .into(findViewById(R.id.iv_picture_bbfx_picture))
                1 -> if (bitmap1 == null) {
                    loadRxml()
                } else {
                    Glide.with(this).load(bitmap1).into(findViewById(R.id.iv_picture_bbfx_picture))
                }
                2 -> if (bitmap2 == null) {
                    loadRxml()
                } else {
                    Glide.with(this).load(bitmap2).into(findViewById(R.id.iv_picture_bbfx_picture))
                }
                3 -> if (bitmap3 == null) {
                    loadRxml()
                } else {
                    Glide.with(this).load(bitmap3).into(findViewById(R.id.iv_picture_bbfx_picture))
                }
                4 -> if (bitmap4 == null) {
                    loadRxml()
                } else {
                    Glide.with(this).load(bitmap4).into(findViewById(R.id.iv_picture_bbfx_picture))
                }
                5 -> if (bitmap5 == null) {
                    loadRxml()
                } else {
                    Glide.with(this).load(bitmap5).into(findViewById(R.id.iv_picture_bbfx_picture))
                }
                else -> {}
            }
    }

    /**
     * Type 0 re-encodes the original file's bytes into a new saved file and is not added to the
     * "templates" list. Unlike savePicture, this branch has no try/catch.
     */
    fun toPictureComposition() {
        when (imageType) {
            0 -> {
                var path =  QBFileUtils.saveBitmap(QBFileUtils.bytes2Bitmap(QBFileUtils.readFileByBytes(imageUris)),this)
                this.sendBroadcast(
                    Intent(
                        Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                        Uri.parse("file://$path")
                    )
                )
                QBToastUtils.showLong("保存完成")
                finish()
            }
            1 -> savePicture(bitmap1)
            2 -> savePicture(bitmap2)
            3 -> savePicture(bitmap3)
            4 -> savePicture(bitmap4)
            5 -> savePicture(bitmap5)
            else -> {

            }
        }
    }

    /**
     * Runs on the UI thread, either from the loadRxml callbacks or directly when no request type
     * matches.
     */
    fun unLoading(isSuccess:Boolean){
        // A request that ends after the page is destroyed has no window left for its dialogs.
        if (isDestroyed) return
        // The failure dialog is skipped while the activity is finishing, because it would have no
        // window to attach to.
        if (!isSuccess && !isFinishing) {
            QBRXMHFailDialog(this).show()
        }
        // Dismissing only when the dialog is showing makes a repeated call harmless.
        if (yjLoadingDialog != null) {
            if (yjLoadingDialog!!.isShowing) {
                yjLoadingDialog!!.dismiss()
            }
        }
    }

    override fun initData() {

    }

    override fun initView(savedInstanceState: Bundle?) {
        // Pads the root layout so its content clears the status bar.
        QBStatusBarUtil.setPaddingSmart(this, findViewById<RelativeLayout>(R.id.rl_picture_bbfx_all))
        intent?.let {
            homeDisplayType = it.getIntExtra("contentType", 1)
            imageUris = it.getStringExtra("imageUri")
        }

        // The main view and the thumbnail both start with the original picture; only the thumbnail
        // has a placeholder for while it loads.
        Glide.with(this)
            .load(imageUris)
            .into(findViewById(R.id.iv_picture_bbfx_picture))
        Glide.with(this)
            .load(imageUris)
            .placeholder(R.mipmap.camera_default_pic)
            .into(findViewById(R.id.iv_picture_bbfx_yuantu))

        // The page always starts on the original picture, whatever was selected on a previous
        // visit.
        imageType = 0
        initSelect()
        // The save runs inside loadFull's block, so it happens only if that wrapper invokes the
        // block.
        findViewById<TextView>(R.id.tv_picture_bbfx_save).apply {
            QBRxUtils.doubleClick(this, object : QBRxUtils.OnEvent {
                override fun onEventClick() {
                    loadFull {
                        toPictureComposition()
                    }
                }
            })
        }

        findViewById<ImageView>(R.id.iv_picture_bbfx_close).setOnClickListener {
            finish()
        }

        // The six tiles differ only in the imageType they set: yuantu 0, liuhai 1, changfa 2,
        // liuchang 3, zengfa 4, zhifa 5.
        findViewById<RelativeLayout>(R.id.rl_picture_bbfx_yuantu).apply {
            QBRxUtils.doubleClick(this, object : QBRxUtils.OnEvent {
                override fun onEventClick() {
                    loadAppReward {
                        imageType = 0
                        toCreateComicImage()
                    }
                }
            })
        }

        findViewById<RelativeLayout>(R.id.rl_picture_bbfx_liuhai).apply {
            QBRxUtils.doubleClick(this, object : QBRxUtils.OnEvent {
                override fun onEventClick() {
                    loadAppReward {
                        imageType = 1
                        toCreateComicImage()
                    }
                }
            })
        }

        findViewById<RelativeLayout>(R.id.rl_picture_bbfx_changfa).apply {
            QBRxUtils.doubleClick(this, object : QBRxUtils.OnEvent {
                override fun onEventClick() {
                    loadAppReward {
                        imageType = 2
                        toCreateComicImage()
                    }
                }
            })
        }

        findViewById<RelativeLayout>(R.id.rl_picture_bbfx_liuchang).apply {
            QBRxUtils.doubleClick(this, object : QBRxUtils.OnEvent {
                override fun onEventClick() {
                    loadAppReward {
                        imageType = 3
                        toCreateComicImage()
                    }
                }
            })
        }

        findViewById<RelativeLayout>(R.id.rl_picture_bbfx_zengfa).apply {
            QBRxUtils.doubleClick(this, object : QBRxUtils.OnEvent {
                override fun onEventClick() {
                    loadAppReward {
                        imageType = 4
                        toCreateComicImage()
                    }
                }
            })
        }

        findViewById<RelativeLayout>(R.id.rl_picture_bbfx_zhifa).apply {
            QBRxUtils.doubleClick(this, object : QBRxUtils.OnEvent {
                override fun onEventClick() {
                    loadAppReward {
                        imageType = 5
                        toCreateComicImage()
                    }
                }
            })
        }

    }


    /**
     * The loading dialog appears before any check. imageType 1..4 map to "0".."3" and 5 maps to
     * "901". Any other value, 0 included, leaves type empty and ends right away in
     * unLoading(false), which shows the failure dialog.
     */
    fun loadRxml(){
        loading()
        var type = ""
        if(imageType == 1){
            type = "0"
        }else if(imageType == 2){
            type = "1"
        }else if(imageType == 3){
            type = "2"
        }else if(imageType == 4){
            type = "3"
        }else if(imageType == 5){
            type = "901"
        }
        if (type.isNullOrEmpty()) {
            unLoading(false)
            return
        }


        // Captured before the asynchronous work starts, because the tiles can change imageType
        // before the response arrives.
        val requested = imageType
        // ignoreBy(100) tells Luban to leave files smaller than 100 KB uncompressed.
        val file: File = QBFileUtils.getFileByPath(imageUris)
        // The picked file is compressed by Luban first; only on its success is the resulting
        // file read, Base64-encoded and sent, so a failure at this stage never reaches loadHS.
        Luban.with(this).load(file).ignoreBy(100).setCompressListener(object : OnCompressListener {
            override fun onSuccess(file: File?) {
                // The compressed file's bytes are what get encoded, not the original at imageUris.
                var picture = QBBase64Util.encode(QBFileUtils.readFileByBytes(file?.absolutePath))
                // Only homeDisplayType, the encoded picture and type vary between calls; the other
                // arguments are constant. Each callback moves to the UI thread with runOnUiThread
                // before it touches dialogs or views.
                QBHSUtils().loadHS(homeDisplayType, picture, "","", -1, type,object :
                    QBHSCallBack {
                    // The loading dialog is dismissed before the result is decoded and shown.
                    override fun finish(picture: String?) {
                        runOnUiThread(object:Runnable{
                            override fun run() {
                                unLoading(true)
                                // The result goes to the slot of the variant requested, even if
                                // the user has switched variant meanwhile.
                                loadFinish(picture!!, requested)
                            }
                        })
                    }

                    // A failed request leaves the slot null, so selecting the same tile again
                    // sends a new request.
                    override fun error() {
                        runOnUiThread(object:Runnable{
                            override fun run() {
                                unLoading(false)
                            }
                        })
                    }

                })
            }

            // A compression failure gets the same handling as a request error: the failure dialog,
            // and no call to loadHS.
            override fun onError(throwable: Throwable?) {
                runOnUiThread(object:Runnable{
                    override fun run() {
                        unLoading(false)
                    }
                })
            }

            // The loading dialog was already shown by loading() at the start of loadRxml.
            override fun onStart() {

            }
        }).launch()
    }

}
