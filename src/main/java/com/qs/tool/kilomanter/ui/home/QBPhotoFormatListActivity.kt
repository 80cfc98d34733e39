/*
 * Shows the device's jpg, png, jpeg and bmp images in a list and sends a tapped one on to format
 * conversion. When the view is set up, the activity asks for both storage permissions together. If
 * they are granted, it queries MediaStore, keeps only files that still exist on disk, and binds
 * the shared paths list to the adapter. If they are refused, a reused tip dialog either asks again
 * or opens the app's settings page. A tap uses its adapter position to pick the entry from paths,
 * wraps that single path in a Photo, starts QBFormatConversionActivity and closes this screen.
 */
package com.qs.tool.kilomanter.ui.home

import android.Manifest
import android.annotation.SuppressLint
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.provider.Settings
import android.view.View
import android.widget.ImageView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.qs.tool.kilomanter.R
import com.qs.tool.kilomanter.adapter.QBPhotoFormatAdapter
import com.qs.tool.kilomanter.bean.QBPhotoAlbumBean
import com.qs.tool.kilomanter.dao.Photo
import com.qs.tool.kilomanter.ui.huoshan.QBPermissionsTipDialog
import com.qs.tool.kilomanter.ext.loadInter
import com.qs.tool.kilomanter.ui.base.BaseQBActivity
import com.qs.tool.kilomanter.util.QBDateUtils
import com.qs.tool.kilomanter.util.QBStatusBarUtil
import com.tbruyelle.rxpermissions2.RxPermissions

import java.io.File

/**
 * 描述：图片格式转换-图片列表
 */
class QBPhotoFormatListActivity : BaseQBActivity() {
    /**
     * Created on first need in showPermissionDialog and reused after that.
     */
    var zmPermissionsDialog: QBPermissionsTipDialog? = null
    /**
     * Filled by getSystemPhotoList and given to the adapter as the same instance, so an item's
     * click position is also its index here.
     */
    var paths: MutableList<QBPhotoAlbumBean> = ArrayList()
    private val mAdapter: QBPhotoFormatAdapter by lazy { QBPhotoFormatAdapter(this) }

    //读写存储请求权限
    val storagePermissions = arrayOf(
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE
    )

    override fun setLayoutId(): Int {
        return R.layout.duod_activity_photo_album
    }

    override fun initData() {

    }

    @SuppressLint("CheckResult")
    private fun checkAndRequestPermission() {
        // RxPermissions merges the two results: granted only when both are granted, and
        // shouldShowRequestPermissionRationale when either may still be asked for again.
        RxPermissions(this)
            .requestEachCombined(*storagePermissions)
            .subscribe {
                // requestEachCombined emits once for both storage permissions, so the photo list
                // or the tip dialog follows once.
                if (it.granted) {
                    getSystemPhotoList(this)
                } else {
                    if (it.shouldShowRequestPermissionRationale) {
                        showPermissionDialog(1)
                    } else {
                        showPermissionDialog(2)
                    }
                }
            }
    }

    /**
     * Mode 1 means the system can still show the request, so the sure button asks again; any other
     * value means asking is no longer possible, so sure opens this app's system details page.
     */
    private fun showPermissionDialog(i: Int) {
        if (zmPermissionsDialog == null) {
            zmPermissionsDialog = QBPermissionsTipDialog(this@QBPhotoFormatListActivity)

        }
        // The listener is replaced on every call, so the reused dialog always acts on the latest
        // mode.
        zmPermissionsDialog!!.setOnSelectButtonListener(object : QBPermissionsTipDialog.OnSelectQuitListener {
            override fun sure() {
                if (i == 1) {
                    checkAndRequestPermission()
                } else {
                    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    // The package scheme with this app's packageName points the settings screen at
                    // this app.
                    val uri: Uri = Uri.fromParts("package", packageName, null)
                    intent.data = uri
                    startActivity(intent)
                }
            }
        })
        zmPermissionsDialog!!.show()
    }

    /**
     * i is the clicked adapter position, which is valid for paths because the adapter holds that
     * same list.
     */
    private fun toPreview(i: Int) {
        loadInter {
            val list: MutableList<String> = ArrayList()
            list.add(paths[i].path!!)
            val currentTimeMillis = System.currentTimeMillis()

            // One timestamp feeds both the dated name suffix and the last argument, so the two
            // always agree.
            val photo =
                Photo(
                    list,
                    "格式转换",
                    "格式转换${QBDateUtils.convertMsToDate1(currentTimeMillis)}",
                    "",
                    0,
                    currentTimeMillis)
            val intent = Intent(this, QBFormatConversionActivity::class.java)
            intent.putExtra("photos", photo)
            intent.putExtra("format", paths[i].format)
            intent.putExtra("name", paths[i].name)
            startActivity(intent)
            // Closing the list means returning from the conversion screen does not land here
            // again.
            finish()
        }
    }

    /**
     * 查询系统相册中的 jpg/png/jpeg/bmp 图片并显示在列表中
     */
    fun getSystemPhotoList(context: Context) {
        // Clearing first keeps a second call, after a new request from the tip dialog, from
        // duplicating every entry.
        paths.clear()

        //Execute Query
        val baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val cr: ContentResolver = context.contentResolver
        // Null projection, selection and sort order return every column of every image row in the
        // provider's default order.
        val cursor: Cursor? = cr.query(baseUri, null, null, null, null)

        //		 We now need to process our Result/
        if (cursor == null || cursor.count <= 0) {
            try {
                //Other than Android 4.0, Therefore differentiation between versions; with no cursor there is nothing to list
                if (cursor == null || Build.VERSION.SDK.toInt() < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    cursor?.close()
                    return
                }
            } catch (e: Exception) {
            }
        }
        while (cursor!!.moveToNext()) {
            // The DATA column holds the file's absolute path, which is used both for the extension
            // check and for File.
            val data = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA))
            // The text after the last dot is taken and lowercased, e.g. "/DCIM/IMG_1.JPG" gives
            // "jpg". With no dot, lastIndexOf gives -1, so the whole path is taken, and it fails
            // the check below.
            val format = data.substring(data.lastIndexOf(".") + 1, data.length).lowercase()
            if (format == "jpg" || format == "png" || format == "jpeg" || format == "bmp") {
                val file = File(data)
                // Rows whose file is gone from disk are skipped.
                if (file.exists()) {
                    val bean = QBPhotoAlbumBean()
                    bean.path = data
                    bean.name = file.name
                    val str = file.name
                    // Unlike the check above, format keeps the file name's own case, e.g.
                    // "IMG_1.JPG" stores "JPG", and this value is what toPreview passes on.
                    if (str.indexOf(".") != -1) {
                        bean.format =
                            str.substring(file.name.lastIndexOf(".") + 1, file.name.length)
                    } else {
                        bean.format = ""
                    }
                    paths.add(bean)
                }
            }
        }

        //Close Cursor
        try {
            cursor.close()
        } catch (e: Exception) {
        }
        // The adapter is attached only once a query has run, which happens after permission is
        // granted.
        val rv = findViewById<RecyclerView>(R.id.rv_photo_album)
        rv.adapter = mAdapter
        mAdapter.setNewInstance(paths)
    }

    override fun initView(savedInstanceState: Bundle?) {
        findViewById<RecyclerView>(R.id.rv_photo_album)
            .setBackgroundColor(resources!!.getColor(R.color.color_FFFFFF))
        val lyTopTitle = findViewById<View>(R.id.ly_top_title)
        QBStatusBarUtil.setPaddingSmart(this, lyTopTitle)
        val ivBack = findViewById<ImageView>(R.id.iv_back);
        ivBack.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                finish()
            }
        })
        // The layout manager is set before the permission request, so the RecyclerView is ready
        // whenever the list arrives.
        findViewById<RecyclerView>(R.id.rv_photo_album).layoutManager = LinearLayoutManager(this)
        checkAndRequestPermission()
        mAdapter.setOnItemClickListener(object : OnItemClickListener {
            override fun onItemClick(
                adapter: BaseQuickAdapter<*, *>,
                view: View,
                position: Int
            ) {
                toPreview(position)
            }
        })
    }

}
