/*
 * An Android screen that lists the device's gallery images in a four-column grid, with a camera
 * tile first, lets the user pick one image and passes its path on to a processing screen chosen by
 * the "contentType" extra. initView reads the extras, attaches the adapter to dataList and asks
 * for storage permission; on grant, getSystemPhotoList refills dataList. Tapping the camera tile
 * checks camera permission and starts the capture screen for a result. onActivityResult registers
 * the new photo, reloads the gallery after a delay and preselects it. The confirm button runs
 * tosure through QBRxUtils.doubleClick and loadInter. The selection is held in choosePicture, the
 * URL lists and the adapter's own flags, so all three are cleared together before any new choice.
 */
package com.qs.tool.kilomanter.ui.huoshan.camera

import android.Manifest
import android.annotation.SuppressLint
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.listener.GridSpanSizeLookup
import com.qs.tool.kilomanter.R
import com.qs.tool.kilomanter.ext.loadInter
import com.qs.tool.kilomanter.ui.base.BaseQBActivity
import com.qs.tool.kilomanter.ui.huoshan.QBPermissionsTipDialog
import com.qs.tool.kilomanter.ui.huoshan.dialog.AgeSelectDialog
import com.qs.tool.kilomanter.ui.huoshan.page.QBBbfxActivity
import com.qs.tool.kilomanter.ui.huoshan.page.QBLzpxfActivity
import com.qs.tool.kilomanter.ui.huoshan.page.QBRxmhPictureHcActivity
import com.qs.tool.kilomanter.util.QBMmkvUtil
import com.qs.tool.kilomanter.util.QBPermissionUtil
import com.qs.tool.kilomanter.util.QBRxUtils
import com.qs.tool.kilomanter.util.QBStatusBarUtil
import com.qs.tool.kilomanter.util.QBToastUtils
import com.tbruyelle.rxpermissions2.RxPermissions

import java.io.File

import org.greenrobot.eventbus.EventBus

/**
 * TAKEPICTURE is the request code that toEditType sends and onActivityResult matches; intentType
 * picks the branch in tosure.
 */
class QBSelectPictureBaseVMActivity : BaseQBActivity() { /**
 * 相机照片
 */
    val TAKEPICTURE = 1

    //合成类型
    var intentType: Int = 1

    /**
     * Filled from the "again" extra in initView.
     */
    var again: String? = null
    /**
     * Same list object the adapter renders, so changes here show after a notify call. Index 0 is
     * always the QBChoosePicBean(4) camera entry, so photos begin at position 1 and adapter
     * positions equal list indices.
     */
    private val dataList: MutableList<QBChoosePicBean> = ArrayList()
    var choosePicAdapter: QBChoosePicAdapter? = null
    /**
     * Keys are adapter positions. Every new selection clears the map first, so it holds at most
     * one entry.
     */
    var choosePicture: MutableMap<Int, Boolean> = LinkedHashMap()//选中的图片
    /**
     * Filled only in onActivityResult, and only when intentType is 7.
     */
    val chooseTwoPicUrlList: MutableList<String> = ArrayList()//支持两张
    val chooseOnePicUrlList: MutableList<String> = ArrayList()
    private var wmPermissionsDialog: QBPermissionsTipDialog? = null
    /**
     * When true, tapping the camera tile and confirming in tosure's types 11, 12, 13, 16 and 18
     * also post "111" on the default EventBus.
     */
    var isCameraToGallery = false
    private var ageSelectDialog: AgeSelectDialog? = null
    /**
     * Each getter calls findViewById on every access; none of these views is cached.
     */
    private val iv_close get() = findViewById<ImageView>(R.id.iv_close)
    private val tv_sure get() = findViewById<TextView>(R.id.tv_sure)
    private val rl get() = findViewById<View>(R.id.rl)
    private val rv get() = findViewById<RecyclerView>(R.id.rv)

    /**
     * 添加权限编码
     */
    val storagePermissions = arrayOf(
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE
    )

    /**
     * 相机权限
     */
    private val cameraPermissions = arrayOf(
        Manifest.permission.CAMERA
    )

    @SuppressLint("CheckResult")
    private fun checkAndRequestPermission() {
        // The RxPermissions instance is bound to this activity and its result is delivered through
        // the subscribe callback below.
        val rxPermissions = RxPermissions(this)
        // requestEachCombined emits once for both storage permissions, so the gallery loads or a
        // dialog shows once.
        rxPermissions.requestEachCombined(*storagePermissions)
            .subscribe { permission ->
                when {
                    // Granted runs the media query on this activity's ContentResolver and fills
                    // the grid.
                    permission.granted -> {
                        //获取图库的图片
                        this.getSystemPhotoList(this)
                    }
                    // The system can still prompt here, so the dialog's sure() asks again (type
                    // 1). In the else branch it cannot, so sure() opens the settings screen (type
                    // 2).
                    permission.shouldShowRequestPermissionRationale -> {
                        // Denied permission without ask never again
                        showPermissionDialog(1)
                    }
                    else -> {
                        // Denied permission with ask never again
                        // Need to go to the settings
                        showPermissionDialog(2)
                    }
                }
            }
    }

    @SuppressLint("CheckResult")
    private fun checkAndRequestCameraPermission() {
        // The MMKV flag makes only the first call show the system prompt. Later calls just test
        // the current grant and either open the camera or show the settings dialog.
        if (QBMmkvUtil.getBoolean("isHomeFragmentReqPer2")) {
            //已经第二次申请
            if (QBPermissionUtil.isGran(cameraPermissions, this)) {
                //申请完毕
                //去相机
                toEditType()
            } else {
                showCameraPermissionDialog()
            }
        } else {
            // The flag is stored before the request, so even a dismissed prompt counts as the
            // first attempt.
            QBMmkvUtil.set("isHomeFragmentReqPer2", true)
            val rxPermissions = RxPermissions(this)
            rxPermissions.requestEach(*cameraPermissions)
                .subscribe { permission ->
                    when {
                        permission.granted -> {
                            toEditType()
                        }
                        // Both denial outcomes lead to the same dialog, whose only action opens
                        // the settings screen.
                        permission.shouldShowRequestPermissionRationale -> {
                            showCameraPermissionDialog()
                        }
                        else -> {
                            showCameraPermissionDialog()
                        }
                    }
                }
        }
    }

    //显示权限提示框
    private fun showPermissionDialog(type: Int) {
        // The dialog is built once with mode 2 and reused. The listener is set again on every
        // call, so sure() always sees the latest type.
        if (wmPermissionsDialog == null) {
            wmPermissionsDialog = QBPermissionsTipDialog(
                this,
                2
            )
        }
        wmPermissionsDialog?.setOnSelectButtonListener(object :
            QBPermissionsTipDialog.OnSelectQuitListener {
            override fun sure() {
                // Type 1 runs the storage request again; any other type sends the user to the
                // app's settings.
                if (type == 1) {
                    //申请权限
                    checkAndRequestPermission()
                } else {
                    //跳转权限
                    QBPermissionUtil.GoToSetting(this@QBSelectPictureBaseVMActivity)
                }
            }
        })
        wmPermissionsDialog?.show()
    }

    //显示权限提示框
    private fun showCameraPermissionDialog() {
        // Built anew with mode 1 on each call, replacing whatever dialog the field held before.
        wmPermissionsDialog =
            QBPermissionsTipDialog(
                this,
                1
            )
        wmPermissionsDialog?.setOnSelectButtonListener(object :
            QBPermissionsTipDialog.OnSelectQuitListener {
            override fun sure() {
                //跳转权限
                QBPermissionUtil.GoToSetting(this@QBSelectPictureBaseVMActivity)
            }
        })
        wmPermissionsDialog?.show()
    }

    private fun toEditType() {
        val intent = Intent(
            this,
            QBTakeCamBaseActivity::class.java
        )
        intent.putExtra("isTake", true)
        // The "isTake" extra is set to true, and the result comes back to onActivityResult under
        // request code 1.
        startActivityForResult(intent, TAKEPICTURE)
    }

    internal fun tosure() {
        when {
            // Only the single-picture list is checked. Known types open a screen with "imageUri"
            // set to the first path; any other type, 7 included, does nothing here.
            chooseOnePicUrlList.size > 0 -> {
                when (intentType) {
                    11 -> {
                        val intent =
                            Intent(this, QBRxmhPictureHcActivity::class.java)
                        intent.putExtra("contentType", intentType)
                        intent.putExtra("imageUri", chooseOnePicUrlList[0])
                        startActivity(intent)
                        // finish() only schedules the close, so the EventBus post after it still
                        // runs in this call.
                        finish()
                        if (this.isCameraToGallery) {
                            EventBus.getDefault().post("111")
                        }
                    }
                    12, 13, 16 -> {
                        val intent =
                            Intent(this, QBLzpxfActivity::class.java)
                        intent.putExtra("contentType", intentType)
                        intent.putExtra("imageUri", chooseOnePicUrlList[0])
                        startActivity(intent)
                        finish()
                        if (isCameraToGallery) {
                            EventBus.getDefault().post("111")
                        }
                    }
                    14 -> {
                        // The age dialog is created once. Its callback reads
                        // chooseOnePicUrlList[0] only when the age is confirmed, not when the
                        // dialog opens.
                        if (ageSelectDialog == null) {
                            ageSelectDialog =
                                AgeSelectDialog(this)
                        }
                        ageSelectDialog!!.setOnSelectButtonListener(object :
                            AgeSelectDialog.OnSelectQuitListener {

                            // Unlike the other branches, this one posts no "111" event.
                            override fun sure(age: Int) {
                                val intent = Intent(
                                    this@QBSelectPictureBaseVMActivity,
                                    QBLzpxfActivity::class.java
                                )
                                intent.putExtra("contentType", intentType)
                                intent.putExtra("imageUri", chooseOnePicUrlList[0])
                                intent.putExtra("target_age", age)
                                startActivity(intent)
                                finish()
                            }
                        })
                        ageSelectDialog!!.show()
                    }
                    18 -> {
                        val intent =
                            Intent(this, QBBbfxActivity::class.java)
                        intent.putExtra("contentType", intentType)
                        intent.putExtra("imageUri", chooseOnePicUrlList[0])
                        startActivity(intent)
                        finish()
                        if (this.isCameraToGallery) {
                            EventBus.getDefault().post("111")
                        }
                    }
                }
            }

            else -> {
                QBToastUtils.showLong("未选择照片")
            }
        }
    }

    /**
     * 获取图库照片
     */
    fun getSystemPhotoList(context: Context): List<String>? {
        // The list is rebuilt from scratch on every call. Adding the camera entry first keeps
        // photos starting at position 1.
        dataList.clear()
        dataList.add(QBChoosePicBean(4))
        val resultList = ArrayList<String>()
        // 扫描图片
        val mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val mContentResolver = context.contentResolver
        // A null projection returns every column. No selection or sort order is given, so rows
        // arrive in the provider's default order.
        val cursor = mContentResolver.query(mImageUri, null, null, null, null)
        if (cursor != null && cursor.count > 0) {
            while (cursor.moveToNext()) {
                //获取图片的路径
                val path = cursor.getString(
                    cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
                )
                // For example, "/x/IMG.JPG" gives the suffix "JPG", lowercased to "jpg", which
                // passes. With no dot, i is -1 and the whole path is compared, which fails unless
                // the path is exactly one of the four words.
                val i = path.lastIndexOf(".")
                val substring = path.substring(i + 1, path.length)
                val s = substring.toLowerCase()
                if (s.equals("jpg") ||
                    s.equals("png") ||
                    s.equals("jpeg") ||
                    s.equals("bmp")
                ) {
                    // Rows whose file no longer exists on disk are skipped.
                    if (File(path).exists()) {
                        resultList.add(path)
                    }
                }
            }
            cursor.close()
            //从最新的图片开始读取.
            for (path in resultList.reversed()) {
                val chooseResultBean =
                    QBChoosePicBean(
                        path,
                        1
                    )
                dataList.add(chooseResultBean)
            }
            // The adapter is notified only on this branch.
            choosePicAdapter?.notifyDataSetChanged()
            return resultList
        }
        // A null or empty cursor returns null. The grid then holds only the camera entry and no
        // notify is sent.
        cursor?.close()
        return null
    }

    override fun initData() {
        iv_close.setOnClickListener {
            finish()
        }
        // doubleClick wraps the confirm button. loadInter receives a callback that runs tosure.
        QBRxUtils.doubleClick(
            tv_sure,
            object : QBRxUtils.OnEvent {
                override fun onEventClick() {
                    loadInter(this@QBSelectPictureBaseVMActivity, {
                        tosure()
                    })
                }
            })

    }

    override fun initView(savedInstanceState: Bundle?) {
        QBStatusBarUtil.setPaddingSmart(this, rl)
        QBStatusBarUtil.darkMode(this)
        // When the extra is missing, the type defaults to 1, which matches no branch in tosure.
        intentType = intent.getIntExtra("contentType", 1)
        again = intent.getStringExtra("again")
        isCameraToGallery = intent.getBooleanExtra("isCameraToGallery", false)

        val gridLayoutManager = GridLayoutManager(this, 4)
        gridLayoutManager.orientation = GridLayoutManager.VERTICAL
        rv.layoutManager = gridLayoutManager
        // With no item animator, selection changes redraw at once with no change animation.
        rv.itemAnimator = null
        choosePicAdapter =
            QBChoosePicAdapter(
                this,
                dataList,
                intentType
            )
        rv.adapter = choosePicAdapter
        // The request is made after the adapter is attached, so the notify from getSystemPhotoList
        // reaches the grid.
        checkAndRequestPermission()


        // Out of the 4 spans, position 2 takes 3 and every other position takes 1.
        choosePicAdapter!!.setGridSpanSizeLookup(object : GridSpanSizeLookup {
            override fun getSpanSize(gridLayoutManager: GridLayoutManager, position: Int, spanCount: Int): Int {
                //根据情况,返回每个view跨几个span(每行有几个item)
                return when (position) {
                    1 ->
                        //每行有spanCount个item,占比为1
                        1
                    2 ->
                        3
                    else ->
                        1
                }
            }
        })
        choosePicAdapter!!.setOnItemChildClickListener { adapter, view, position ->
            val pic = adapter.data[position] as QBChoosePicBean
            when (view.id) {
                R.id.iv_choose_camera -> {
                    //点击相机
                    if (isCameraToGallery) {
                        EventBus.getDefault().post("111")
                    }
                    checkAndRequestCameraPermission()
                }
                R.id.iv_choose_pic -> {
                    //点击图片
                    if (choosePicture.containsKey(position)) {
                        choosePicture.clear()
                        choosePicAdapter!!.deleteAllChoosePicture()
                        chooseOnePicUrlList.clear()
                        // Deselecting redraws only the tapped cell. Selecting calls
                        // notifyDataSetChanged so the old highlight is cleared as well.
                        adapter.notifyItemChanged(position)
                    } else {
                        choosePicture.clear()
                        choosePicAdapter!!.deleteAllChoosePicture()
                        chooseOnePicUrlList.clear()
                        choosePicture[position] = true
                        chooseOnePicUrlList.add(pic.url)
                        choosePicAdapter!!.setChooseOnePicture(position, true)
                        adapter.notifyDataSetChanged()
                    }
                }
            }
        }


    }

    //在这里处理拍摄或者编辑的数据
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(
            requestCode,
            resultCode,
            intent
        )
        // Any result that is not RESULT_OK, or that has no "imageUri" extra, changes nothing.
        if (requestCode == TAKEPICTURE) {
            // A cancelled capture changes nothing.
            if (resultCode == RESULT_OK) {
                if (intent != null) {
                    //图片信息
                    val imageUri = intent.getStringExtra("imageUri")
                    if (imageUri != null) {
                        // On OPPO or XIAOMI devices at SDK 29 or above, no MediaStore row is
                        // inserted. Elsewhere a row is added with the file path as DATA and an
                        // image/jpeg MIME type, and any exception is swallowed.
                        if (Build.MANUFACTURER.toUpperCase().equals("OPPO") && Build.VERSION.SDK_INT >= 29 ||
                            Build.MANUFACTURER.toUpperCase().equals("XIAOMI") && Build.VERSION.SDK_INT >= 29
                        ) {
                        } else {
                            try {
                                val values = ContentValues()
                                values.put(MediaStore.Images.Media.DATA, imageUri)
                                values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                                contentResolver.insert(
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                    values
                                )
                            } catch (e: Exception) {
                            }

                        }
                        this.sendBroadcast(
                            Intent(
                                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse(
                                    "file://" + imageUri
                                )
                            )
                        )
                        // After 1000 ms the permission check runs again, which re-queries the
                        // gallery and replaces dataList, so the new photo can show in the grid.
                        Handler().postDelayed({ this@QBSelectPictureBaseVMActivity.checkAndRequestPermission() }, 1000)

                        // All selection state is cleared, then position 1 is marked. Position 1 is
                        // the first photo slot, right after the camera entry.
                        choosePicAdapter!!.deleteAllChoosePicture()
                        choosePicture.clear()
                        chooseTwoPicUrlList.clear()
                        chooseOnePicUrlList.clear()
                        choosePicture[1] = true
                        // Type 7 records the photo in the two-picture list and labels the button
                        // "1/2". Other types use the single-picture list that tosure reads.
                        if (intentType == 7) {
                            chooseTwoPicUrlList.add(imageUri)
                            choosePicAdapter!!.setChooseTwoPicture(1, true)
                            tv_sure.text = "下一步1/2"
                        } else {
                            chooseOnePicUrlList.add(imageUri)
                            choosePicAdapter!!.setChooseOnePicture(1, true)
                            tv_sure.text = "下一步"
                        }

                        // Only position 1 is redrawn here. The delayed reload redraws the full
                        // grid later.
                        choosePicAdapter?.notifyItemChanged(1)
                    }
                }
            }
        }
    }


    override fun setLayoutId(): Int {
        return R.layout.qt_choose_picture_activity_wm
    }

}
