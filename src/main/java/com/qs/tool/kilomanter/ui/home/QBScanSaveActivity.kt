/*
 * Previews scanned pages passed in the intent and stores them as a new document when save is
 * tapped. save builds a FileDaoBean from photos and contentType and passes it to the view model's
 * insertFile with the tag save_insert. startObserve waits for that tag on status, then sets the
 * refresh flag, shows a toast and closes the screen.
 */
package com.qs.tool.kilomanter.ui.home

import android.os.Bundle
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.qs.tool.kilomanter.R
import com.qs.tool.kilomanter.adapter.QBPhotoComplateAdapter
import com.qs.tool.kilomanter.dao.FileDaoBean
import com.qs.tool.kilomanter.dao.Photo
import com.qs.tool.kilomanter.ui.base.BaseQBVMActivity
import com.qs.tool.kilomanter.util.QBMmkvUtil
import com.qs.tool.kilomanter.util.QBRxUtils
import com.qs.tool.kilomanter.util.QBStatusBarUtil
import com.qs.tool.kilomanter.util.QBToastUtils
import com.qs.tool.kilomanter.vm.QBCameraViewModel
import org.koin.androidx.viewmodel.ext.android.getViewModel

/** Shows the pages of "photos" under its title; save stores them as a new document of type "contentType". */
class QBScanSaveActivity : BaseQBVMActivity<QBCameraViewModel>() {
    var photos: Photo? = null
    var contentType = 0

    override fun initVM(): QBCameraViewModel = getViewModel()

    override fun setLayoutId() = R.layout.duod_activity_scan_save

    override fun initView(savedInstanceState: Bundle?) {
        photos = intent.getParcelableExtra("photos")
        // Defaults to 0 when the caller passes no type.
        contentType = intent.getIntExtra("contentType", 0)
        QBStatusBarUtil.setPaddingSmart(this, findViewById<RelativeLayout>(R.id.rl_top))
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
        findViewById<TextView>(R.id.tv_title).text = photos?.title
        val adapter = QBPhotoComplateAdapter(this)
        val rvPages = findViewById<RecyclerView>(R.id.rv_pages)
        rvPages.layoutManager = LinearLayoutManager(this)
        rvPages.adapter = adapter
        adapter.setNewInstance(photos?.paths)
        QBRxUtils.doubleClick(findViewById<TextView>(R.id.tv_save), object : QBRxUtils.OnEvent {
            override fun onEventClick() = save()
        })
    }

    override fun initData() {
    }

    private fun save() {
        // Nothing is stored when no photos were passed.
        val photos = photos ?: return
        val bean = FileDaoBean()
        bean.title = photos.title
        // The creation time is the moment of saving, and QBComplateActivity later locates
        // documents by this value.
        bean.creatTime = System.currentTimeMillis()
        bean.type = contentType
        // A null card type is stored as an empty string.
        bean.cardType = photos.cardType.orEmpty()
        // Pages are stored as a JSON array of their paths.
        bean.images = Gson().toJson(photos.paths)
        mViewModel.insertFile(bean, "save_insert")
    }

    override fun startObserve() {
        mViewModel.status.observe(this, Observer {
            // Other status values are ignored, so the screen stays open until this insert reports
            // back.
            if (it == "save_insert") {
                QBMmkvUtil.set("isrefresh", true)
                QBToastUtils.showShort("已保存到文档")
                finish()
            }
        })
    }
}
