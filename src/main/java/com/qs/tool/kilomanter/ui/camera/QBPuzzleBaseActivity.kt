/*
 * Joins a list of image file paths into one picture and saves it to the device gallery. initView
 * reads the paths from the launching intent and wires the close and save buttons, and initData
 * shows the same list in a RecyclerView. Save runs toLoadVideo, then save, which builds file Uris,
 * calls BitmapUtils.puzzleUri inside a Future task, and from the bitmap callback writes the result
 * through a MediaStore saver or a direct-file saver. The Future's success, completion and failure
 * callbacks dismiss the progress dialog, and on success the activity finishes with RESULT_OK.
 */
package com.qs.tool.kilomanter.ui.camera

import android.app.Activity
import android.content.ContentValues
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.qs.tool.kilomanter.R
import com.qs.tool.kilomanter.adapter.QBPuzzleAdapter
import com.qs.tool.kilomanter.dialog.QBPuzzleDialog
import com.qs.tool.kilomanter.ext.loadFull
import com.qs.tool.kilomanter.ui.base.BaseQBActivity
import com.qs.tool.kilomanter.util.Future
import com.qs.tool.kilomanter.util.QBMediaScannerConnectionUtils
import com.qs.tool.kilomanter.util.QBRxUtils
import com.qs.tool.kilomanter.util.QBStatusBarUtil
import com.qs.tool.kilomanter.util.QBToastUtils
import com.qs.tool.kilomanter.util.puzzle.BitmapUtils
import com.qs.tool.kilomanter.util.puzzle.PuzzleCallback
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.Callable

class QBPuzzleBaseActivity : BaseQBActivity() {

    var puzzleDialog: QBPuzzleDialog? = null
    /**
     * Adapter that initData attaches to the recycler and fills with imageUrisList.
     */
    private var QTPuzzleAdapter = QBPuzzleAdapter()

    /**
     * Set in initView from the intent extra and read by both initData and save; stays null when
     * the extra is absent.
     */
    var imageUrisList: ArrayList<String>? = null


    /**
     * Shows the progress dialog before the background work starts, so every callback chained below
     * dismisses it.
     */
    private fun save() {
        showProgressDialog(R.string.pic_loading)
        Future.runAsync(Callable {
            val uriList: MutableList<Uri> = ArrayList()
            // With a null list, uriList stays empty and puzzleUri still receives it.
            imageUrisList?.forEach {
                val file = File(it)
                val uri: Uri = Uri.fromFile(file)
                uriList.add(uri)
            }

            BitmapUtils.puzzleUri(this@QBPuzzleBaseActivity, uriList, object : PuzzleCallback(){
                override fun onFail(e: Exception?) {
                    super.onFail(e)
                    // The task fails, so the failure handler below closes the dialog and shows
                    // the toast rather than the success handler.
                    throw e ?: IOException("puzzle failed")
                }

                override fun onSuccess(bitmap: Bitmap?) {
                    super.onSuccess(bitmap)
                    // The save happens inside the callback, so which saver runs depends only on
                    // the device SDK level: MediaStore from Q on, a direct file before Q. A failed
                    // save reaches onFail through puzzleUri.
                    bitmap?.apply {
                        try {
                            // The app label names the DCIM subfolder in both savers.
                            val appName = packageManager.getApplicationLabel(
                                packageManager.getApplicationInfo(packageName, 0)
                            ) as String
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                                saveBitmapBeforeAndroidQ(appName, this)
                            } else {
                                saveBitmapAndroidQ(
                                    this@QBPuzzleBaseActivity,
                                    appName, this
                                )
                            }
                        } catch (e: PackageManager.NameNotFoundException) {
                            e.printStackTrace()
                        }
                    }
                }

            })
            // Returns Unit, which matches the SuccessCallback<Unit> type below.
            return@Callable
        })
            .onSuccess(Future.SuccessCallback<Unit> {
                dismissProgressDialog()
                QBToastUtils.showShort("图片保存成功")
                this@QBPuzzleBaseActivity.setResult(Activity.RESULT_OK)
                finish()
            })
            .onCompleted(com.qs.tool.kilomanter.util.Future.CompletedCallback {
                dismissProgressDialog()
            })
            .onFailure(Future.FailureCallback {
                dismissProgressDialog()
                QBToastUtils.showShort("图片过大，请重新选择图片")
            })
    }

    /**
     * Inserts a MediaStore row under DCIM/<appName> and streams the JPEG into it, so no direct
     * file path or storage permission is needed on Android Q and later. A failure to open or write
     * the stream removes the row and is thrown to the caller; a failed insert leaves no image.
     */
    fun saveBitmapAndroidQ(context: Activity, appName: String, bitmap: Bitmap) {
        // The millisecond timestamp keeps names distinct, as in IMG_<millis>.jpg.
        val fileName = "IMG_" + System.currentTimeMillis() + ".jpg"

        val contentValues = ContentValues()
        contentValues.put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
        contentValues.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
        contentValues.put(MediaStore.Images.Media.RELATIVE_PATH, "DCIM/" + appName)
        val contentResolver = context.contentResolver
        val stat = Environment.getExternalStorageState()
        var uri: Uri? = null
        // Picks the external images collection when storage is mounted, otherwise the internal
        // one.
        uri = if (stat == Environment.MEDIA_MOUNTED) {
            contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
        } else {
            contentResolver.insert(MediaStore.Images.Media.INTERNAL_CONTENT_URI, contentValues)
        }
        try {
            if (uri != null) {
                val os = contentResolver.openOutputStream(uri)
                // use closes the stream even when compress throws, before the catch below deletes
                // the row.
                os.use {
                    // Quality 100 gives the largest JPEG.
                    if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os)) throw IOException("cannot write $uri")
                    os?.flush()
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
            uri?.let { contentResolver.delete(it, null, null) }
            throw e
        }
    }


    /**
     * Pre-Q path: writes a PNG file straight into the public DCIM/<appName> folder. The folder
     * must already exist as a directory or be creatable; a failure to create the folder or to write
     * the file is thrown to the caller.
     */
    fun saveBitmapBeforeAndroidQ(appName: String, bitmap: Bitmap) {
        val targetPath = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_DCIM
        ).toString() + File.separator + appName
        val targetFile = File(targetPath)
        // Passes when the folder already exists as a directory or mkdirs creates it; a plain file
        // at that path fails both and reaches the throw below.
        if (targetFile.exists() && targetFile.isDirectory || targetFile.mkdirs()) {
            try {
                // createTempFile puts generated characters between prefix and suffix, giving a
                // name such as IMG_123456.png that does not collide with existing files.
                File.createTempFile("IMG_", ".png", targetFile).apply {
                    FileOutputStream(this).use { stream ->
                        if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)) throw IOException("cannot write $this")
                        stream.flush()
                    }

                    //实时更新图片
                    QBMediaScannerConnectionUtils.refresh(applicationContext, this)
                }
            } catch (e: IOException) {
                e.printStackTrace()
                throw e
            }
        } else {
            throw IOException("cannot create $targetPath")
        }
    }

    /**
     * Reached from the save button; save runs only inside the block given to loadFull.
     */
    private fun toLoadVideo() {
        loadFull(this) {
            save()
        }
    }

    /**
     * Depends on imageUrisList from initView; if it is still null, setList receives null.
     */
    override fun initData() {
        findViewById<RecyclerView>(R.id.puzzle_recycler).layoutManager =
            LinearLayoutManager(this)
        // A null animator turns off item change animations.
        findViewById<RecyclerView>(R.id.puzzle_recycler).itemAnimator = null
        findViewById<RecyclerView>(R.id.puzzle_recycler).adapter = QTPuzzleAdapter
        QTPuzzleAdapter.setList(imageUrisList)

    }

    override fun initView(savedInstanceState: Bundle?) {
        // Reads the list under the key imageUriList; a missing intent or extra leaves it null.
        imageUrisList = intent?.getStringArrayListExtra("imageUriList")

        QBStatusBarUtil.setPaddingSmart(this, findViewById<LinearLayout>(R.id.puzzle_rl))
        QBStatusBarUtil.darkMode(this)
        // Close finishes without setting a result.
        QBRxUtils.doubleClick(findViewById<ImageView>(R.id.puzzle_close), object :
            QBRxUtils.OnEvent {
            override fun onEventClick() {
                finish()
            }
        })

        // Save goes through toLoadVideo rather than calling save directly.
        QBRxUtils.doubleClick(findViewById<TextView>(R.id.puzzle_save), object :
            QBRxUtils.OnEvent {
            override fun onEventClick() {
                toLoadVideo()
            }
        })
    }

    override fun setLayoutId(): Int = R.layout.qt_activity_puzzle

}
