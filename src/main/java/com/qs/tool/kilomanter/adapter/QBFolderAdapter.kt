/*
 * Lists folders in a RecyclerView, binding only each FileDaoBean's title into the folder row
 * layout; it registers no clicks or selection of its own.
 */
package com.qs.tool.kilomanter.adapter

import android.content.Context

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.qs.tool.kilomanter.R
import com.qs.tool.kilomanter.dao.FileDaoBean

class QBFolderAdapter(var mcontext: Context) :
        BaseQuickAdapter<FileDaoBean, BaseViewHolder>(R.layout.duod_item_folder) {

    override fun convert(holder: BaseViewHolder, item: FileDaoBean) {
        holder.setText(R.id.tv_folder_name, item.title)
    }
}
