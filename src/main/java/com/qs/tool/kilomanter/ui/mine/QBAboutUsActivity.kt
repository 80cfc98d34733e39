/*
 * Shows an about screen whose layout, back button, status-bar padding, title and version line are
 * set through the base activity's hooks.
 */
package com.qs.tool.kilomanter.ui.mine

import android.os.Bundle
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.qs.tool.kilomanter.R
import com.qs.tool.kilomanter.ui.base.BaseQBActivity
import com.qs.tool.kilomanter.util.QBAppUtils
import com.qs.tool.kilomanter.util.QBStatusBarUtil

class QBAboutUsActivity : BaseQBActivity() {


    override fun setLayoutId(): Int {
        return R.layout.duod_activity_about_us_sup
    }

    override fun initView(savedInstanceState: Bundle?) {
        // Tapping the back icon only finishes this activity.
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
    }

    override fun initData() {
        QBStatusBarUtil.setPaddingSmart(this, findViewById<RelativeLayout>(R.id.rl_top))
        QBStatusBarUtil.darkMode(this, false)
        findViewById<TextView>(R.id.tv_title).text = "关于我们"
        // The version name gets a "V" prefix, so "1.2.0" shows as "V1.2.0".
        findViewById<TextView>(R.id.tv_version).text = "V${QBAppUtils.getAppVersionName()}"
    }
}
