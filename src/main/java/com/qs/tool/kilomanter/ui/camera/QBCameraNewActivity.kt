/*
 * Takes a picture with CameraX and turns it into a one-page Photo. Each shutter tap asks for the
 * camera permission again: when it is granted, the picture goes into a new temporary JPEG in the
 * app's pictures folder, or its internal files if there is none; when it is refused, a tip
 * dialog's confirm opens the app settings. confirm builds the Photo from the file and the launch
 * extras. It then either returns the Photo or opens the preview, and finishes in both cases.
 */
package com.qs.tool.kilomanter.ui.camera

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import androidx.camera.core.ImageCapture
import androidx.core.content.ContextCompat
import com.qs.tool.kilomanter.R
import com.qs.tool.kilomanter.dao.Photo
import com.qs.tool.kilomanter.ui.base.BaseQBActivity
import com.qs.tool.kilomanter.ui.huoshan.QBPermissionsTipDialog
import com.qs.tool.kilomanter.util.QBDateUtils
import com.qs.tool.kilomanter.util.QBPermissionUtil
import com.qs.tool.kilomanter.util.QBRxUtils
import com.tbruyelle.rxpermissions2.RxPermissions
import java.io.File

/**
 * The camera: the shutter takes a picture (with the camera permission), PhotoCaptureCallback shows it in
 * PhotoResultFragment, and its confirm comes to [confirm]. Extras: "contentType", "cardType" and "isagin"
 * (1 retake, 2 add pages: the picture goes back to the caller's request 600).
 */
class QBCameraNewActivity : BaseQBActivity() {
    /**
     * One capture use case for the activity's life, reused by every shutter tap.
     */
    private val imageCapture = ImageCapture.Builder().build()

    override fun setLayoutId() = R.layout.duod_activity_camera_new

    override fun initView(savedInstanceState: Bundle?) {
        // doubleClick drops repeated taps, so one press takes one picture.
        QBRxUtils.doubleClick(findViewById(R.id.tv_take_photo), object : QBRxUtils.OnEvent {
            override fun onEventClick() = takePhoto()
        })
    }

    override fun initData() {}

    @SuppressLint("CheckResult")
    private fun takePhoto() {
        // requestEach emits one result per permission asked; with only CAMERA the block runs once
        // per tap.
        RxPermissions(this).requestEach(Manifest.permission.CAMERA).subscribe { permission ->
            if (permission.granted) {
                // createTempFile adds a unique part between IMG_ and .jpg, so pictures never
                // overwrite each other; getExternalFilesDir gives null when external storage is
                // unavailable, hence the fallback.
                val file = File.createTempFile("IMG_", ".jpg", getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: filesDir)
                // The callback runs on the main executor, so it may touch views and fragments
                // directly.
                imageCapture.takePicture(
                    ImageCapture.OutputFileOptions.Builder(file).build(),
                    ContextCompat.getMainExecutor(this), PhotoCaptureCallback(this, file)
                )
            } else {
                QBPermissionsTipDialog(this, 1).apply {
                    setOnSelectButtonListener(object : QBPermissionsTipDialog.OnSelectQuitListener {
                        override fun sure() = QBPermissionUtil.GoToSetting(this@QBCameraNewActivity)
                    })
                    show()
                }
            }
        }
    }

    /** Keeps the picture: back to the caller as "photos" (result 999) when started with "isagin", else on to the preview. */
    fun confirm(file: File) {
        // One timestamp feeds both the formatted date and the raw time, so the two always match.
        val time = System.currentTimeMillis()
        val contentType = intent.getIntExtra("contentType", 0)
        val cardType = intent.getStringExtra("cardType")
        // contentType is stored as its string form and a missing cardType as "", so the Photo
        // never holds null there.
        val photo = Photo(
            mutableListOf(file.absolutePath), contentType.toString(), QBDateUtils.convertMsToDate1(time),
            cardType.orEmpty(), 0, time
        )
        // Any nonzero isagin (1 or 2) returns the Photo to the caller; 0 or a missing extra opens
        // the preview instead.
        if (intent.getIntExtra("isagin", 0) != 0) {
            setResult(999, Intent().putExtra("photos", photo))
        } else {
            startActivity(
                Intent(this, QBPhotoPreviewActivity::class.java).putExtra("photos", photo)
                    .putExtra("contentType", contentType).putExtra("cardType", cardType)
            )
        }
        // Finishing in both branches removes the camera from the back stack; a result set above
        // reaches the caller at this point.
        finish()
    }
}
