/*
 * Lets the user pick one star entry from a three-column grid and saves the choice. Opening the
 * screen stores the "isFirstHome" flag. The grid shows QBStarTools.list. A tap stores the
 * one-based position under "star_position" and closes the screen.
 */
package com.qs.tool.kilomanter.ui.home

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.qs.tool.kilomanter.R
import com.qs.tool.kilomanter.adapter.QBStarSelectAdapter
import com.qs.tool.kilomanter.bean.QBStarBean
import com.qs.tool.kilomanter.ui.base.BaseQBActivity
import com.qs.tool.kilomanter.util.QBMmkvUtil
import com.qs.tool.kilomanter.util.QBStarTools
import com.qs.tool.kilomanter.util.QBStatusBarUtil

class QBStarSelectActivity : BaseQBActivity() {
    override fun setLayoutId(): Int {
        return R.layout.duod_activity_star_select
    }

    override fun initData() {

    }

    override fun initView(savedInstanceState: Bundle?) {
        // This is written on every open, before the views are set up.
        QBMmkvUtil.set("isFirstHome", true)
        val rlTop = findViewById<RelativeLayout>(R.id.rl_top)
        QBStatusBarUtil.setPaddingSmart(this, rlTop)
        QBStatusBarUtil.darkMode(this,true)
        val ivBack = findViewById<ImageView>(R.id.iv_back);
        ivBack.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                finish()
            }
        })
        val adapter = QBStarSelectAdapter()
        adapter.setOnItemClickListener(object : OnItemClickListener {
            override fun onItemClick(
                adapter: BaseQuickAdapter<*, *>,
                view: View,
                position: Int
            ) {
                // The stored value is one-based, e.g. a tap on the first cell (position 0) saves
                // 1.
                QBMmkvUtil.set("star_position", position + 1)
                // Here adapter is the callback's parameter, which is the same QBStarSelectAdapter
                // the listener was set on.
                adapter.notifyDataSetChanged()
                finish()
            }

        })
        val recyclerView= findViewById<RecyclerView>(R.id.recyclerView)
        // Three cells per row, filled top to bottom, e.g. 12 items make 4 rows.
        recyclerView.layoutManager =
            GridLayoutManager(this, 3, GridLayoutManager.VERTICAL, false)
        val mRecyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        mRecyclerView.adapter = adapter
        // The adapter gets QBStarTools.list itself as its data list.
        val data: MutableList<QBStarBean> = QBStarTools.list
        adapter.setNewInstance(data)
    }
}
