/*
 * Shows a chosen picture, sends a compressed base64 copy of it (or of two pictures when the type
 * is 17) to QBHSUtils.loadHS, and displays the decoded image that comes back. initView reads the
 * intent extras and starts the first run through loadHuoShan. That run shows the loading dialog,
 * compresses with Luban, encodes, and calls loadHS. Its callbacks switch to the UI thread for
 * unLoading and then loadFinish, which stores the bitmap that the save button later writes to the
 * gallery and to the "templates" list. For type 14 the user can pick another age, which starts the
 * whole run again.
 */
package com.qs.tool.kilomanter.ui.huoshan.page

import android.annotation.SuppressLint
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
import com.qs.tool.kilomanter.ext.loadFull
import com.qs.tool.kilomanter.ext.loadInter
import com.qs.tool.kilomanter.ui.base.BaseQBActivity
import com.qs.tool.kilomanter.ui.huoshan.QBHSCallBack
import com.qs.tool.kilomanter.ui.huoshan.QBHSUtils
import com.qs.tool.kilomanter.ui.huoshan.QBLoadingDialog
import com.qs.tool.kilomanter.ui.huoshan.QBRXMHFailDialog
import com.qs.tool.kilomanter.ui.huoshan.dialog.AgeSelectDialog
import com.qs.tool.kilomanter.util.QBBase64Util
import com.qs.tool.kilomanter.util.QBFileUtils
import com.qs.tool.kilomanter.util.QBRxUtils
import com.qs.tool.kilomanter.util.QBSharedPreUtils
import com.qs.tool.kilomanter.util.QBStatusBarUtil
import com.qs.tool.kilomanter.util.QBToastUtils
import top.zibin.luban.Luban
import top.zibin.luban.OnCompressListener
import java.io.File

/**
 * 火山图像合成结果页面
 */
class QBLzpxfActivity : BaseQBActivity(){

    /**
     * A new dialog and listener are built on each click of the age label, replacing the previous
     * reference.
     */
    private var ageSelectDialog: AgeSelectDialog? = null
    /**
     * Created lazily by loading() and reused across runs; unLoading only dismisses it.
     */
    private var yjLoadingDialog: QBLoadingDialog? = null

    /**
     * 14 shows the age label, 17 takes the two-image path, and any other value uses the
     * single-image path without the label.
     */
    private var homeDisplayType = 1
    /**
     * Sent as the age argument only on the single-image path; the two-image path always sends -1.
     */
    private var targetAge = 5         //目标年龄
    private var imageUris :String? = null  //目标图片
    private var imageUriOne :String? = null  //第二张图片

    /**
     * Null until a run succeeds. After that it keeps the last good result, even when a later rerun
     * fails.
     */
    private var bitmap: Bitmap? = null

    /**
     * Holds the two source files for a type-17 run and is refilled at the start of each such run.
     */
    private val mFileList: MutableList<File> = ArrayList()

    override fun setLayoutId(): Int {
        return R.layout.qt_activity_picture_lzpxf
    }

    @SuppressLint("SetTextI18n")
    override fun initView(savedInstanceState: Bundle?) {
        val llAllView = findViewById<RelativeLayout>(R.id.rl_picture_lzpxf_all)
        QBStatusBarUtil.setPaddingSmart(this, llAllView)

        if (null != intent) {
            // These defaults apply when an extra is missing: type 1 and age 5.
            homeDisplayType = intent.getIntExtra("contentType",1)
            targetAge = intent.getIntExtra("target_age",5)
            imageUris = intent.getStringExtra("imageUri")
            imageUriOne = intent.getStringExtra("imageUri_one")
        }

        if (homeDisplayType == 14) {  //年龄的
            findViewById<TextView>(R.id.tv_picture_lzpxf_age_select).text = targetAge.toString()+"岁的你"
            findViewById<TextView>(R.id.tv_picture_lzpxf_age_select).visibility = View.VISIBLE
        } else if (homeDisplayType == 17){  //两张图片的
            findViewById<TextView>(R.id.tv_picture_lzpxf_age_select).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.tv_picture_lzpxf_age_select).visibility = View.GONE
        }

        //开始合成图
        loadHuoShan()

        //本地视图
        Glide.with(this).load(imageUris).into(findViewById<ImageView>(R.id.iv_picture_lzpxf_picture))

        //选择年龄
        QBRxUtils.doubleClick(findViewById<TextView>(R.id.tv_picture_lzpxf_age_select), object : QBRxUtils.OnEvent {
            override fun onEventClick() {
                // The dialog is only built inside the block handed to loadInter.
                loadInter(this@QBLzpxfActivity){
                    ageSelectDialog = AgeSelectDialog(this@QBLzpxfActivity)
                    ageSelectDialog?.setOnSelectButtonListener(object : AgeSelectDialog.OnSelectQuitListener{
                        override fun sure(age: Int) {
                            // The field is updated before loadHuoShan, so the rerun sends the new
                            // age. The label is made visible whatever the display type is.
                            targetAge = age
                            findViewById<TextView>(R.id.tv_picture_lzpxf_age_select).text = targetAge.toString()+"岁的你"
                            findViewById<TextView>(R.id.tv_picture_lzpxf_age_select).visibility = View.VISIBLE

                            loadHuoShan()
                        }
                    })
                    ageSelectDialog?.show()
                    // The dialog lists the ages from 5 up, so age n sits at entry n - 5.
                    if (targetAge == 5) {
                        ageSelectDialog?.setSelection(0)
                    }else {
                        ageSelectDialog?.setSelection(targetAge - 5)
                    }
                }
            }
        })

        //保存
        QBRxUtils.doubleClick(findViewById<TextView>(R.id.tv_picture_lzpxf_save), object : QBRxUtils.OnEvent {
            override fun onEventClick() {
                loadFull(this@QBLzpxfActivity) {
                    // Passes the bitmap as it is at click time. Before any successful run it is
                    // null, so savePicture shows the synthesis-failed toast.
                    savePicture(bitmap)
                }
            }
        })

        //关闭
        findViewById<ImageView>(R.id.iv_picture_lzpxf_close).setOnClickListener {
            finish()
        }
    }

    override fun initData() {

    }

    /**
     * 加载火山
     */
    private fun loadHuoShan() {
        // Each callback below, on success or failure, ends in unLoading, which dismisses this
        // dialog.
        loading()   //显示loading
        if (homeDisplayType == 17) {  //两张图片的
            // Cleared so that a rerun does not append to the files from the previous run.
            mFileList.clear()
            mFileList.add(QBFileUtils.getFileByPath(imageUris))
            mFileList.add(QBFileUtils.getFileByPath(imageUriOne))

            // Luban reports each file on its own, in input order; the request goes out once both
            // are in, and a failure of either shows the failure dialog once.
            val files: MutableList<File> = ArrayList()
            var failed = false
            // Luban leaves files below the ignoreBy threshold of 100 uncompressed and still
            // reports them through onSuccess.
            Luban.with(this).load(mFileList).ignoreBy(100).setCompressListener(object : OnCompressListener {
                override fun onStart() {
                }

                override fun onSuccess(file: File) {
                    // Once one file has failed, later successes are dropped, so no request is sent
                    // for a half-complete pair.
                    if (failed) return
                    files.add(file)
                    // With two inputs, the first callback returns here at size 1, and the second
                    // continues at size 2.
                    if (files.size < mFileList.size) return
                    val bytesOne = QBFileUtils.readFileByBytes(files?.get(0)?.absolutePath)
                    val encodeOne = QBBase64Util.encode(bytesOne)

                    val bytesTwo = QBFileUtils.readFileByBytes(files?.get(1)?.absolutePath)
                    val encodeTwo = QBBase64Util.encode(bytesTwo)
                    // The second picture's encoding goes in the first image argument and the first
                    // picture's encoding in the second. The age is -1 and the other arguments are
                    // empty.
                    QBHSUtils().loadHS(homeDisplayType, encodeTwo, encodeOne, "",-1,"" , object: QBHSCallBack {
                        override fun error() {
                            runOnUiThread {
                                unLoading(false)
                            }
                        }

                        override fun finish(data: String) {
                            runOnUiThread {
                                unLoading(true)
                                loadFinish(data)
                            }
                        }
                    })
                }

                override fun onError(e: Throwable?) {
                    if (failed) return
                    failed = true
                    runOnUiThread {
                        unLoading(false)
                    }
                }
            }).launch()
        } else {
            // The single-image path needs no counting or failure flag, since Luban reports its one
            // file only once.
            Luban.with(this).load(QBFileUtils.getFileByPath(imageUris)).ignoreBy(100).setCompressListener(object: OnCompressListener {
                override fun onStart() {
                }

                override fun onSuccess(file: File?) {
                    val byteArr = QBFileUtils.readFileByBytes(file?.absolutePath)
                    // NO_WRAP yields one base64 line with no line breaks. This path uses the
                    // Android encoder directly rather than QBBase64Util.
                    val encodedString: String =
                        android.util.Base64.encodeToString(byteArr, android.util.Base64.NO_WRAP)

                    // Only this path sends targetAge. The second-image argument is left empty.
                    QBHSUtils().loadHS(homeDisplayType, encodedString, "", "",targetAge,"" , object: QBHSCallBack {
                        override fun error() {
                            runOnUiThread {
                                unLoading(false)
                            }
                        }

                        override fun finish(data: String) {
                            runOnUiThread {
                                unLoading(true)
                                loadFinish(data)
                            }
                        }
                    })
                }

                override fun onError(e: Throwable?) {
                    runOnUiThread {
                        unLoading(false)
                    }
                }
            }).launch()
        }
    }

    /**
     * 火山合成完成
     */
    fun loadFinish(str: String) {
        // The result can arrive after the page is gone, and Glide.with refuses a destroyed
        // activity.
        if (isDestroyed) return
        val bytes = QBBase64Util.decode(str)
        // Stored before display so that the save button uses the newest result.
        bitmap = QBFileUtils.bytes2Bitmap(bytes)

        Glide.with(this).load(bitmap).into(findViewById<ImageView>(R.id.iv_picture_lzpxf_picture))
    }

    /**
     * 显示loading
     */
    private fun loading() {
        // The first run creates the dialog, and later runs show the same instance again.
        if (yjLoadingDialog == null) {
            yjLoadingDialog = QBLoadingDialog(this)
            yjLoadingDialog?.show()
        } else {
            yjLoadingDialog?.show()
        }
    }

    /**
     * 模板列表保存
     */
    private fun savePicture(bitmap: Bitmap? = null) {
        try {
            if (null != bitmap) {
                // If saveBitmap gives back null, the path!! below throws, and the catch shows the
                // save-failed toast.
                val path = QBFileUtils.saveBitmap(bitmap, this)

                val values = ContentValues()
                values.put(MediaStore.Images.ImageColumns.DATA, path)
                values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/commic")
                val intent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://$path"))
                sendBroadcast(intent)

                var pathList: MutableList<String> = arrayListOf()
                // The newest path goes to the front. For example, a stored [a, b] becomes [path,
                // a, b], and a missing or empty list becomes [path].
                val list = QBSharedPreUtils.getInstance().getDataList<String>("templates")
                if (list != null && list.size > 0) {
                    list.add(0, path!!)
                    pathList = list
                }else {
                    pathList.add(path!!)
                }

                QBSharedPreUtils.getInstance().setDataList("templates", pathList)
                QBToastUtils.showLong("保存完成")

                // The page closes only after the path has been stored and the toast shown.
                finish()
            } else {
                QBToastUtils.showLong("图像合成失败，请重新合成")
            }
        } catch (e: Exception) {
            // Any exception from saving, storing the list or the broadcast ends here with the
            // save-failed toast, and the page stays open.
            e.printStackTrace()
            QBToastUtils.showLong("保存失败")
        }
    }

    /**
     * loading取消之后 失败弹窗
     */
    private fun unLoading(isSuccess: Boolean) {
        // A run that ends after the page is destroyed has no window left for its dialogs.
        if (isDestroyed) return
        // The failure dialog is shown on every failed run of an open page, including reruns after
        // an age change, while the last good bitmap stays on screen.
        if (!isSuccess && !isFinishing) {
            // A new failure dialog is built for each failed run.
            QBRXMHFailDialog(this).show()
        }

        // Dismisses only a dialog that is showing, so a second unLoading call in the same run
        // leaves it alone.
        if (yjLoadingDialog != null && yjLoadingDialog!!.isShowing) {
            yjLoadingDialog!!.dismiss()
        }
    }
}
