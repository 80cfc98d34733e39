/*
 * Lets the user rename a photo, pick an output image format and convert it. The photo's first path
 * is uploaded to a BOS bucket on a worker thread. When the upload's progress callback reports
 * completion, a short timer runs, the object is read back once, and Glide downloads it through a
 * BOS image-processing URL that carries the chosen format. On success, the downloaded file
 * replaces the photo's first path and QBScanSaveActivity opens with the photo; on failure, the
 * progress dialog closes with a toast. progressDisposable is shared by the upload-watch timer and
 * the post-upload timer, each disposing the previous one first, and onDestroy disposes whichever
 * is current.
 */
package com.qs.tool.kilomanter.ui.home

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.baidubce.BceClientException
import com.baidubce.auth.DefaultBceCredentials
import com.baidubce.services.bos.BosClient
import com.baidubce.services.bos.BosClientConfiguration
import com.baidubce.services.bos.model.BosProgressCallback
import com.baidubce.services.bos.model.ObjectMetadata
import com.baidubce.services.bos.model.PutObjectRequest
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.qs.tool.kilomanter.R
import com.qs.tool.kilomanter.config.QBAppConfig
import com.qs.tool.kilomanter.dao.Photo
import com.qs.tool.kilomanter.dialog.ProgressDialogQB
import com.qs.tool.kilomanter.dialog.QBEditContentDialog
import com.qs.tool.kilomanter.dialog.QBSelectionFormatDialog
import com.qs.tool.kilomanter.ext.loadInter
import com.qs.tool.kilomanter.ui.base.BaseQBVMActivity
import com.qs.tool.kilomanter.util.QBRxUtils
import com.qs.tool.kilomanter.util.QBStatusBarUtil
import com.qs.tool.kilomanter.util.QBToastUtils
import com.qs.tool.kilomanter.util.isInternetAvailable
import com.qs.tool.kilomanter.vm.QBCameraViewModel
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import org.koin.androidx.viewmodel.ext.android.getViewModel
import java.io.File
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit

class QBFormatConversionActivity : BaseQBVMActivity<QBCameraViewModel>() {
    private val rl_top: View get() = findViewById(R.id.rl_top)
    private val iv_back: View get() = findViewById(R.id.iv_back)
    private val iv_translation_content: ImageView get() = findViewById(R.id.iv_translation_content)
    private val tv_format: TextView get() = findViewById(R.id.tv_format)
    private val ly_name: View get() = findViewById(R.id.ly_name)
    private val et_name: TextView get() = findViewById(R.id.et_name)
    private val ly_format: View get() = findViewById(R.id.ly_format)
    private val et_format: TextView get() = findViewById(R.id.et_format)
    private val tv_conversion: View get() = findViewById(R.id.tv_conversion)
    /**
     * Parcelable read from the "photos" extra; paths[0] is the image shown, uploaded and finally
     * replaced by the converted file, and renaming writes its title.
     */
    private var photos: Photo? = null
    /**
     * Filled from the "name" extra; the convert handler checks et_name through a local of the same
     * name, not this field.
     */
    private var name: String? = null
    private var sourceFormat: String? = null
    /**
     * Output format, set only by a non-empty pick in the selection dialog; it becomes the f_ value
     * in the processing URL, and convert refuses to start while it is null or empty.
     */
    private var format: String? = null

    /**
     * Holds the current interval timer; both timers in updateImage store themselves here.
     */
    private var progressDisposable: Disposable? = null
    private var isLoad = false
    /**
     * Created lazily in updateImage and reused for later conversions.
     */
    private var progressDialog: ProgressDialogQB? = null
    /**
     * Posts to the UI thread, so the upload thread, the download thread and Glide callbacks can
     * all call it directly.
     */
    private fun dismssProgressDialog(isShowTip: Boolean) {
        runOnUiThread {
            progressDialog?.dismiss()
            if (isShowTip) {
                QBToastUtils.showShort("转换失败，请重试")
            }
        }
    }

    /**
     * Also posted to the UI thread; callers pass Long sizes already narrowed to Int.
     */
    private fun showProgressDialog(currentSize: Int, totalSize: Int) {
        runOnUiThread {
            progressDialog?.updateProgress(
                currentSize,
                totalSize
            )
        }
    }

    override fun initVM(): QBCameraViewModel {
        return getViewModel()
    }

    override fun setLayoutId(): Int {
        return R.layout.duod_activity_format_conversion
    }

    override fun initView(savedInstanceState: Bundle?) {
        QBStatusBarUtil.setPaddingSmart(this, rl_top)
        iv_back.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })
        // All three extras are optional here, but the click handlers and updateImage later
        // dereference photos with !!.
        intent?.let {
            photos = it.getParcelableExtra<Photo>("photos")
            name = it.getStringExtra("name")
            sourceFormat = it.getStringExtra("format")
        }
        if (null != photos) {
            // Needs a non-null, non-empty paths list; only the first entry is displayed.
            Glide.with(this).load(photos!!.paths!![0]).into(iv_translation_content)
        }
        // sourceFormat is only the source format for display. The output format stays null until the
        // user picks one, so convert is blocked until then.
        if (null != sourceFormat) {
            tv_format.text = sourceFormat
        }
        QBRxUtils.doubleClick(ly_name, object : QBRxUtils.OnEvent {
            override fun onEventClick() {
                loadInter {
                    // The dialog is built once and reused, while the confirm listener is
                    // reattached on every click.
                    if (null == editContentDialog) {
                        editContentDialog = QBEditContentDialog(
                            this@QBFormatConversionActivity,
                            "文件名", "重命名", ""
                        )
                    }
                    editContentDialog!!.setConfirmListen(object : QBEditContentDialog.OnClickListen {
                        override fun onClickConfrim(content: String) {
                            // An empty name is rejected with a toast; otherwise the label and the
                            // photo's title change together.
                            if (content.isNotEmpty()) {
                                et_name.text = content
                                photos!!.title = content
                            } else {
                                QBToastUtils.showShort("文件名不能为空")
                            }
                        }

                    })
                    editContentDialog!!.show()
                    // Prefilled after show() with the label's trimmed current text, so each
                    // reopening starts from the last accepted name.
                    editContentDialog?.setContent("文件名", "重命名", et_name.text.toString().trim())
                }
            }
        })
        QBRxUtils.doubleClick(ly_format, object : QBRxUtils.OnEvent {
            override fun onEventClick() {
                loadInter {
                    // Built once with the source format, which it receives for its own use.
                    if (null == selectionFormatDialog) {
                        selectionFormatDialog =
                            QBSelectionFormatDialog(this@QBFormatConversionActivity, sourceFormat)
                    }
                    selectionFormatDialog!!.setConfirmListen(object :
                        QBSelectionFormatDialog.OnClickListen {
                        override fun onClickConfrim(content: String) {
                            // An empty pick leaves the previous format and label unchanged.
                            if (content.isNotEmpty()) {
                                format = content
                                et_format.text = content
                            }
                        }
                    })
                    selectionFormatDialog!!.show()
                }
            }
        })
        QBRxUtils.doubleClick(tv_conversion, object : QBRxUtils.OnEvent {
            override fun onEventClick() {
                // Checks run in order (network, then output format, then name), and the first
                // failure shows its toast and stops.
                if (!isInternetAvailable()) {
                    QBToastUtils.showShort("当前网络不可用")
                    return
                }
                if (format.isNullOrEmpty()) {
                    QBToastUtils.showShort("请选择输出格式")
                    return
                }
                var name = et_name.text.toString().trim()
                if (name.isEmpty()) {
                    QBToastUtils.showShort("请输入文件名")
                    return
                }
                // Conversion starts only while isLoad is false.
                if (!isLoad) {
                    showView()
                }
            }
        })
    }

    private fun showView() {
        updateImage()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Only the timer is disposed; a running upload or download thread continues.
        progressDisposable?.dispose()
    }

    /**
     * Shows the dialog at 0/1, builds a BOS client with 10-second socket and connection timeouts,
     * then runs the upload on a new thread because putObject blocks.
     */
    private fun updateImage() {
        if (null == progressDialog) {
            progressDialog = ProgressDialogQB(this, 3)
        }
        progressDialog!!.showDialog(supportFragmentManager)
        showProgressDialog(0, 1)
        val credentials = DefaultBceCredentials(
            "YOUR_ACCESS_KEY_ID",
            "YOUR_SECRET_ACCESS_KEY"
        )
        val config = BosClientConfiguration()
        config.credentials = credentials
        config.endpoint = QBAppConfig.bosEndpoint
        config.isPathStyleAccessEnable = true
        config.socketTimeoutInMillis = 10000
        config.connectionTimeoutInMillis = 10000
        val client = BosClient(config)

        Thread(object : Runnable {
            override fun run() {
                var curTimeStamp = System.currentTimeMillis()
                // Object key is the millisecond timestamp, a slash, then the full local path, e.g.
                // 1700000000000 and /sdcard/a.jpg give "1700000000000//sdcard/a.jpg", so repeated
                // uploads of one file get distinct keys.
                var from = "${curTimeStamp}/${photos!!.paths!![0]}"
                val putObjectRequest =
                    PutObjectRequest("ntyy-pro", from, File(photos!!.paths!![0]))
                putObjectRequest.objectMetadata = ObjectMetadata()
                putObjectRequest.progressCallback = object : BosProgressCallback<PutObjectRequest>() {
                    // Called during putObject on the upload thread; every step below runs only
                    // once currentSize has reached totalSize.
                    override fun onProgress(currentSize: Long, totalSize: Long, request: PutObjectRequest?) {
                        if (currentSize >= totalSize) {
                            // Completion shows one third, e.g. 900 of 900 bytes displays 300/900.
                            showProgressDialog(currentSize.toInt() / 3, totalSize.toInt())
                            // Valid for 1800 seconds; its text is only checked for being
                            // non-empty, and the download below uses formatUrl instead.
                            val url = client.generatePresignedUrl("ntyy-pro", from, 1800)
                            if (url.toString().isNotEmpty()) {
                                progressDisposable?.dispose()
                                // wait a few seconds, then fetch the uploaded object converted by BOS image processing
                                progressDisposable = Observable.intervalRange(0,4,0,1,TimeUnit.SECONDS)
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .doOnNext { }
                                    .doOnComplete {
                                        // Half of the total, e.g. 450/900.
                                        showProgressDialog(currentSize.toInt() / 2, totalSize.toInt())
                                        // For format "png" this ends in
                                        // ?x-bce-process=image/format,f_png after the bucket and
                                        // the slash-containing key.
                                        var formatUrl = "${QBAppConfig.bosEndpoint}/v1/ntyy-pro/${from}?x-bce-process=image/format,f_${format}"
                                        if (!isDestroyed) {
                                            // A new thread is required because submit().get()
                                            // blocks and doOnComplete is on the main thread.
                                            Thread(object : Runnable {
                                                override fun run() {
                                                    try {
                                                        // Reads the uploaded object and closes its stream at
                                                        // once; a BceClientException here skips the download
                                                        // and goes to the failure path.
                                                        client.getObject("ntyy-pro", from).objectContent.close()
                                                        // downloadOnly yields a File rather than a decoded
                                                        // image, so its path can be stored in photos.
                                                        Glide.with(this@QBFormatConversionActivity)
                                                            .downloadOnly().load(formatUrl)
                                                            .listener(object : RequestListener<File> {
                                                                override fun onLoadFailed(
                                                                    e: GlideException?,
                                                                    model: Any?,
                                                                    target: Target<File>?,
                                                                    isFirstResource: Boolean
                                                                ): Boolean {
                                                                    // dismssProgressDialog moves to the UI thread
                                                                    // itself, so the Glide callbacks can call it from
                                                                    // any thread. Glide refuses to clear loads inside
                                                                    // its callbacks, so that waits for the UI thread
                                                                    // too, and get() below gets the failure.
                                                                    dismssProgressDialog(true)
                                                                    runOnUiThread { Glide.with(this@QBFormatConversionActivity).onDestroy() }
                                                                    // Returning false lets Glide fail the future as
                                                                    // usual, which get() then throws as
                                                                    // ExecutionException.
                                                                    return false
                                                                }

                                                                override fun onResourceReady(
                                                                    resource: File?,
                                                                    model: Any?,
                                                                    target: Target<File>?,
                                                                    dataSource: DataSource?,
                                                                    isFirstResource: Boolean
                                                                ): Boolean {
                                                                    // Shows full progress before closing the dialog.
                                                                    showProgressDialog(currentSize.toInt(), totalSize.toInt())
                                                                    dismssProgressDialog(false)
                                                                    resource?.let {
                                                                        if (resource.exists()) {
                                                                            // The converted file's path replaces the original,
                                                                            // and the updated photo goes to QBScanSaveActivity
                                                                            // with contentType 5.
                                                                            photos!!.paths!!.set(0, resource.absolutePath)
                                                                            startActivity(Intent(this@QBFormatConversionActivity, QBScanSaveActivity::class.java)
                                                                                .putExtra("photos", photos).putExtra("contentType",5))
                                                                            finish(); Glide.with(this@QBFormatConversionActivity).onDestroy()
                                                                        }
                                                                    }
                                                                    // false lets Glide still complete the future that
                                                                    // get() waits on.
                                                                    return false
                                                                }
                                                            })
                                                            .submit().get()
                                                    } catch (e: BceClientException) {
                                                        dismssProgressDialog(true)
                                                    } catch (e: ExecutionException) {
                                                        // A failed download: onLoadFailed has already
                                                        // closed the dialog and shown the toast.
                                                    }
                                                }
                                            }).start()
                                        }
                                    }.subscribe()
                            } else {
                                dismssProgressDialog(true)
                            }
                        }
                    }
                }
                try {
                    progressDisposable?.dispose()
                    // A 20-tick timer (0..19, one per second) shows a still-working toast at tick
                    // 10, about ten seconds in; it is set before putObject so the completion
                    // callback can dispose and replace it.
                    progressDisposable = Observable.intervalRange(0,20,0,1,TimeUnit.SECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnNext {
                            if (it == 10L) {
                                QBToastUtils.showShort("正在努力转换中，请稍后")
                            }
                        }
                        .doOnComplete {
                            progressDisposable?.dispose()
                        }.subscribe()
                    // Blocks this thread until the upload finishes; onProgress runs during this
                    // call.
                    client.putObject(putObjectRequest)
                } catch (e: BceClientException) {
                    // Upload failure closes the dialog with the failure toast.
                    dismssProgressDialog(true)
                }
            }

        }).start()
    }

    /**
     * Left empty; all setup happens in initView.
     */
    override fun initData() {
    }

    override fun startObserve() {
    }

    /**
     * Built on first click by the name and format handlers and reused afterwards.
     */
    var editContentDialog: QBEditContentDialog? = null
    var selectionFormatDialog: QBSelectionFormatDialog? = null

}
