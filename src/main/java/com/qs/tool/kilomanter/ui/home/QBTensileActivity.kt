/*
 * Shows the first page before and after a stretch-restore request. initData first gets a token
 * through QBOcrUtilSup.initOcr, then sends the page as Base64 to the view model's stretchRestore.
 * The result arrives in gXStretchRestoreData, which startObserve decodes from Base64 into the
 * after view.
 */
package com.qs.tool.kilomanter.ui.home

import android.os.Bundle
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.qs.tool.kilomanter.R
import com.qs.tool.kilomanter.dao.Photo
import com.qs.tool.kilomanter.ui.base.BaseQBVMActivity
import com.qs.tool.kilomanter.ui.zmscan.QBOcrUtilSup
import com.qs.tool.kilomanter.util.QBBase64Util
import com.qs.tool.kilomanter.util.QBFileUtils
import com.qs.tool.kilomanter.util.QBToastUtils
import com.qs.tool.kilomanter.vm.QBCameraViewModel
import org.koin.androidx.viewmodel.ext.android.getViewModel

/** The stretch restore: the first page of "photos", and the picture that Baidu's stretch restore makes of it. */
class QBTensileActivity : BaseQBVMActivity<QBCameraViewModel>() {
    var photos: Photo? = null

    override fun initVM(): QBCameraViewModel = getViewModel()

    override fun setLayoutId() = R.layout.duod_activity_tensile

    override fun initView(savedInstanceState: Bundle?) {
        photos = intent.getParcelableExtra("photos")
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
        Glide.with(this).load(photos?.paths?.firstOrNull()).into(findViewById(R.id.iv_tensile_before))
    }

    override fun initData() {
        // Nothing is requested when there are no pages.
        val path = photos?.paths?.firstOrNull() ?: return
        QBOcrUtilSup.initOcr(this, null, object : QBOcrUtilSup.TokenListener {
            override fun onResult(token: String?) {
                // A null or empty token stops here with a failure toast, and no request is sent.
                if (token.isNullOrEmpty()) return QBToastUtils.showShort("修复失败")
                val body = HashMap<String, String>()
                // The request body carries one field, image, holding the file's bytes in Base64.
                body["image"] = QBBase64Util.encode(QBFileUtils.readFileByBytes(path))
                mViewModel.stretchRestore(token, body)
            }
        })
    }

    override fun startObserve() {
        mViewModel.gXStretchRestoreData.observe(this) { data ->
            findViewById<ImageView>(R.id.iv_tensile_after)
                .setImageBitmap(QBFileUtils.bytes2Bitmap(QBBase64Util.decode(data?.image)))
        }
    }
}
