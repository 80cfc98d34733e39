/*
 * Hosts two tabs in a single container and swaps in a newly built fragment on each tab tap.
 */
package com.qs.tool.kilomanter.ui.home

import android.os.Bundle
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.qs.tool.kilomanter.R
import com.qs.tool.kilomanter.ui.base.BaseQBActivity
import com.qs.tool.kilomanter.ui.mine.QBMineDocumentFragment

/** The app's start: two tabs, the home page ([QBHomeFragment]) and the documents ([QBMineDocumentFragment]). */
class QBMainActivity : BaseQBActivity() {

    override fun setLayoutId() = R.layout.duod_activity_main

    override fun initView(savedInstanceState: Bundle?) {
        findViewById<TextView>(R.id.tv_tab_home).setOnClickListener { show(QBHomeFragment()) }
        findViewById<TextView>(R.id.tv_tab_document).setOnClickListener { show(QBMineDocumentFragment()) }
        // This runs only on first creation, because after recreation the fragment manager restores
        // the fragment already shown.
        if (savedInstanceState == null) show(QBHomeFragment())
    }

    override fun initData() {
    }

    /**
     * replace removes the current fragment, so each tap builds a fresh page. Nothing is added to
     * the back stack.
     */
    private fun show(page: Fragment) = supportFragmentManager.beginTransaction().replace(R.id.fl_content, page).commit()
}
