package com.qs.tool.kilomanter.ui.web

import android.os.Bundle
import android.webkit.WebView
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.qs.tool.kilomanter.R
import com.qs.tool.kilomanter.ui.base.BaseQBActivity
import com.qs.tool.kilomanter.util.QBStatusBarUtil

/** A web page ("url") under a title bar ("title"). */
class QBWebActivity : BaseQBActivity() {

    override fun setLayoutId() = R.layout.duod_activity_web

    override fun initView(savedInstanceState: Bundle?) {
        // rl_top gets the status bar's height as extra top padding, and as extra height when its
        // height is fixed.
        QBStatusBarUtil.setPaddingSmart(this, findViewById<RelativeLayout>(R.id.rl_top))
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
        // A missing "title" extra gives null, which the TextView shows as empty text.
        findViewById<TextView>(R.id.tv_title).text = intent.getStringExtra("title")
    }

    override fun initData() {
        // A missing "url" extra loads an empty string rather than passing null to loadUrl.
        findViewById<WebView>(R.id.web_view).loadUrl(intent.getStringExtra("url").orEmpty())
    }
}
