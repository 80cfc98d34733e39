/*
 * Lets the user pick two to six pictures from device storage and passes their file paths to the
 * puzzle screen. Once storage permission is granted, MediaStore image rows are filtered by
 * extension and by whether the file exists, then loaded into dataList and shown in a three-column
 * grid. Tapping a picture toggles it in choosePicUrlList, which feeds the horizontal strip of
 * chosen pictures and the count label, and deleting from that strip unchecks the matching grid
 * item. The permission check and reload run again on every restart, and a successful result from
 * the puzzle screen closes this screen too.
 */
package com.qs.tool.kilomanter.ui.camera

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.graphics.BitmapFactory
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.qs.tool.kilomanter.R
import com.qs.tool.kilomanter.adapter.QBCheckedPicAdapter
import com.qs.tool.kilomanter.adapter.QBJigsawChoosePicAdapter
import com.qs.tool.kilomanter.ext.loadGGNative
import com.qs.tool.kilomanter.ext.loadInter
import com.qs.tool.kilomanter.ui.base.BaseQBActivity
import com.qs.tool.kilomanter.ui.huoshan.QBPermissionsTipDialog
import com.qs.tool.kilomanter.ui.huoshan.camera.QBChoosePicBean
import com.qs.tool.kilomanter.util.QBPermissionUtil
import com.qs.tool.kilomanter.util.QBRxUtils
import com.qs.tool.kilomanter.util.QBStatusBarUtil
import com.qs.tool.kilomanter.util.QBToastUtils
import com.tbruyelle.rxpermissions2.RxPermissions
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.io.File

class QBChoosePictureBaseActivity : BaseQBActivity() {
    var jigsawChoosePicAdapter: QBJigsawChoosePicAdapter? = null
    private var wmPermissionsDialog: QBPermissionsTipDialog? = null
    var jigsawCheckedPicAdapter: QBCheckedPicAdapter = QBCheckedPicAdapter()
    /**
     * Request code passed to startActivityForResult and matched again in onActivityResult.
     */
    val PUZZLEPICTURE = 2
    /**
     * Read from the "type" extra, defaulting to 1, and handed to the grid adapter's constructor.
     */
    var intentType = 1
    /**
     * The same list instance backs the grid adapter, so getSystemPhotoList clears and refills it
     * in place rather than replacing it.
     */
    private val dataList = mutableListOf<QBChoosePicBean>()
    /**
     * Selected paths in tap order; the strip adapter, the count label and the puzzle intent all
     * read this list.
     */
    val choosePicUrlList = ArrayList<String>()
    var again: String? = null
    var isCameraToGallery = false

    private val choose_picture_rl by lazy { findViewById<View>(R.id.choose_picture_rl) }
    private val choose_picture_recycler_list by lazy { findViewById<RecyclerView>(R.id.choose_picture_recycler_list) }
    private val choose_picture_recycler_checked by lazy { findViewById<RecyclerView>(R.id.choose_picture_recycler_checked) }
    private val choose_picture_close by lazy { findViewById<View>(R.id.choose_picture_close) }
    private val choose_picture_start_puzzle by lazy { findViewById<View>(R.id.choose_picture_start_puzzle) }
    private val choose_picture_selected_quantity by lazy { findViewById<TextView>(R.id.choose_picture_selected_quantity) }
    private val fl_container by lazy { findViewById<FrameLayout>(R.id.fl_container) }

    val storagePermissions = arrayOf(
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE
    )

    override fun setLayoutId(): Int {
        return R.layout.qt_activity_choose_picture
    }

    override fun initView(savedInstanceState: Bundle?) {
        QBStatusBarUtil.setPaddingSmart(this, choose_picture_rl)
        QBStatusBarUtil.darkMode(this)
        intentType = intent.getIntExtra("type", 1)
        again = intent.getStringExtra("again")
        isCameraToGallery = intent.getBooleanExtra("isCameraToGallery", false)
        val layoutManager = GridLayoutManager(this, 3)
        layoutManager.orientation = RecyclerView.VERTICAL
        choose_picture_recycler_list.layoutManager = layoutManager
        choose_picture_recycler_list.itemAnimator = null

        val layoutManagerSelect = LinearLayoutManager(this)
        layoutManagerSelect.orientation = RecyclerView.HORIZONTAL
        choose_picture_recycler_checked.layoutManager = layoutManagerSelect
        choose_picture_recycler_checked.itemAnimator = null
        choose_picture_recycler_checked.adapter = jigsawCheckedPicAdapter
        checkAndRequestPermission()
        QBRxUtils.doubleClick(choose_picture_close, object : QBRxUtils.OnEvent {
            override fun onEventClick() {
                finish()
            }
        })

        QBRxUtils.doubleClick(choose_picture_start_puzzle, object : QBRxUtils.OnEvent {
            override fun onEventClick() {
                // With 1 picture chosen the first toast shows, with 7 the second; only 2 to 6
                // continue to the interstitial and the puzzle screen.
                if (choosePicUrlList.size < 2) {
                    QBToastUtils.showShort("请选择至少2张图片")
                    return
                } else if (choosePicUrlList.size > 6) {
                    QBToastUtils.showShort("图片不能超过6张")
                    return
                } else {
                    // The progress dialog and the puzzle screen start only inside the callback
                    // given to loadInter.
                    loadInter(this@QBChoosePictureBaseActivity) {
                        showProgressDialog(R.string.pic_loading)
                        // lifecycleScope ends with the activity, so the puzzle screen is not
                        // started after the fixed 1200 ms pause if this activity was closed
                        // meanwhile.
                        lifecycleScope.launch {
                            delay(1200)
                            dismissProgressDialog()
                            val intent =
                                Intent(
                                    this@QBChoosePictureBaseActivity,
                                    QBPuzzleBaseActivity::class.java
                                )
                            intent.putStringArrayListExtra("imageUriList", choosePicUrlList)
                            startActivityForResult(intent, PUZZLEPICTURE)
                        }
                    }
                }
            }

        })

        jigsawCheckedPicAdapter.setOnDeleteButtonListener(object :
            QBCheckedPicAdapter.OnDeleteButtonListener {
            override fun delete(position: Int) {
                // Finds the grid item whose url matches the removed entry; after a reload in
                // getSystemPhotoList a vanished file has no grid item left to uncheck.
                val check = dataList.firstOrNull { it.url == choosePicUrlList[position] }
                // A safe call is used because the removed path may match no grid item.
                check?.isChecked = false
                jigsawChoosePicAdapter!!.notifyDataSetChanged()
                // The removal has to come after the lookup above, because that lookup reads the
                // path at this position.
                choosePicUrlList.removeAt(position)
                jigsawCheckedPicAdapter.setList(choosePicUrlList)
                choose_picture_selected_quantity.text = "${choosePicUrlList.size}"
            }
        })
    }

    override fun initData() {
        loadGGNative(this, fl_container) {

        }
        jigsawChoosePicAdapter = QBJigsawChoosePicAdapter(dataList, intentType)
        // In the three-column grid, position 2 spans all 3 columns and every other position spans
        // 1, so items 0 and 1 share a row and item 2 fills the next row alone.
        jigsawChoosePicAdapter!!.setGridSpanSizeLookup { _, position, _ ->
            if (position == 1) {
                1
            } else if (position == 2) {
                3
            } else {
                1
            }
        }

        jigsawChoosePicAdapter!!.setOnItemChildClickListener { adapter, view, position ->
            val data = adapter.data[position] as QBChoosePicBean
            // The whole file is decoded on every tap, including taps that would uncheck. A file
            // that fails to decode, or one taller than 3000 px such as a 4000 px photo, can never
            // be toggled.
            val photoBitmap = BitmapFactory.decodeFile(data.url)
            if (photoBitmap == null) {
                QBToastUtils.showShort("该图片显示错误，请选择其他图片")
                return@setOnItemChildClickListener
            } else if (photoBitmap.height > 3000) {
                QBToastUtils.showShort("该图片过大，请选择其他图片")
                return@setOnItemChildClickListener
            }
            when (view.id) {
                R.id.iv_choose_pic -> {
                    // Checking appends the path to the end of the selection, and unchecking
                    // removes its first match.
                    data.isChecked = !data.isChecked
                    if (data.isChecked) {
                        choosePicUrlList.add(data.url)
                    } else {
                        choosePicUrlList.remove(data.url)
                    }
                    jigsawChoosePicAdapter!!.notifyItemChanged(position)
                    jigsawCheckedPicAdapter.setList(choosePicUrlList)

                    // Scrolls the strip to the newest selection; the size check avoids scrolling
                    // to index -1 when the list is empty.
                    if (choosePicUrlList.size > 0) {
                        choose_picture_recycler_checked.smoothScrollToPosition(choosePicUrlList.size - 1)
                    }
                    choose_picture_selected_quantity.text = "${choosePicUrlList.size}"
                }
            }
        }
        choose_picture_recycler_list.adapter = jigsawChoosePicAdapter
    }

    @SuppressLint("CheckResult")
    private fun checkAndRequestPermission() {
        val myPermissions = RxPermissions(this@QBChoosePictureBaseActivity)
        // requestEach emits one result for each requested permission, so this block runs twice,
        // and with both permissions granted the photo list is loaded twice. The grid adapter is
        // reached with a safe call because it is created separately in initData.
        myPermissions.requestEach(*storagePermissions).subscribe { permissions ->
            when {
                permissions.granted -> {
                    getSystemPhotoList(this@QBChoosePictureBaseActivity)
                    jigsawChoosePicAdapter?.setList(dataList)
                }
                // When the system would still show a rationale, the dialog is given type 1, and
                // confirming it asks again. Otherwise type 2 is used, and confirming opens the
                // app's settings.
                permissions.shouldShowRequestPermissionRationale -> {
                    showPermissionDialog(
                        1
                    )
                }
                else -> {
                    showPermissionDialog(
                        2
                    )
                }
            }
        }
    }

    @SuppressLint("Recycle")
    private fun getSystemPhotoList(context: Context): MutableList<String>? {
        dataList.clear()
        val resultList: MutableList<String> = java.util.ArrayList()
        val uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val contentResolver = context.contentResolver
        // Querying with a null projection, selection and sort order returns every column of every
        // external image row.
        val cursor: Cursor? = contentResolver.query(uri, null, null, null, null)
        if (cursor == null || cursor.count <= 0) {
            cursor?.close()
            return null
        }
        while (cursor.moveToNext()) {
            // The "_data" column holds the file path, and getColumnIndexOrThrow throws if that
            // column is missing.
            val colum_index = cursor.getColumnIndexOrThrow("_data")
            val path = cursor.getString(colum_index)
            // The extension is taken after the last dot of the path; a path with no dot compares
            // the full path.
            if (!(path.substring(path.lastIndexOf(".") + 1).toLowerCase() == "jpg"
                        || path.substring(path.lastIndexOf(".") + 1).toLowerCase() == "png"
                        || path.substring(path.lastIndexOf(".") + 1).toLowerCase() == "jpeg"
                        || path.substring(path.lastIndexOf(".") + 1).toLowerCase() == "bmp")
            ) {
                continue
            } else if (!File(path).exists()) {
                continue
            }
            resultList.add(path)
        }
        cursor.close()

        // MediaStore rows come back in query order with no sort; reversing puts the last returned
        // rows first in the grid. Pictures still selected stay checked across a reload.
        for (string in resultList.reversed()) {
            // Each bean is built with type 1, whatever intentType is.
            val data = QBChoosePicBean(string, 1)
            // Paths that are still selected are marked checked again, so reloading on restart
            // keeps the selection visible.
            data.isChecked = string in choosePicUrlList
            dataList.add(data)
        }
        return resultList
    }

    private fun showPermissionDialog(type: Int) {
        // The dialog is created once and reused. Its listener is replaced on every call, so sure()
        // always acts on the latest type.
        if (wmPermissionsDialog == null) {
            wmPermissionsDialog =
                QBPermissionsTipDialog(
                    this@QBChoosePictureBaseActivity, 2
                )
        }
        wmPermissionsDialog!!.setOnSelectButtonListener(object : QBPermissionsTipDialog.OnSelectQuitListener {
                override fun sure() {
                    if (type == 1) {
                        checkAndRequestPermission()
                    } else {
                        QBPermissionUtil.GoToSetting(this@QBChoosePictureBaseActivity)
                    }
                }
            })
        wmPermissionsDialog!!.show()
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an OK result for the puzzle request closes the picker. Any other result leaves it
        // open with the selection intact.
        if (resultCode == RESULT_OK && requestCode == PUZZLEPICTURE) {
            finish()
        }
    }

    /**
     * Runs the permission check and photo reload again each time the screen returns from the
     * background, so pictures added or deleted in the meantime show up.
     */
    override fun onRestart() {
        super.onRestart()
        //重新获取照片列表
        checkAndRequestPermission()
    }

}
