/*
 * Shows finished images, loading each path or URL string into its row's ImageView with Glide
 * through the context passed to the constructor; it handles no clicks or selection.
 */
package com.qs.tool.kilomanter.adapter

import android.content.Context
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.qs.tool.kilomanter.R

class QBPhotoComplateAdapter(var mcontext: Context) :
        BaseQuickAdapter<String, BaseViewHolder>(R.layout.duod_item_complate_photo) {


    override fun convert(holder: BaseViewHolder, item: String) {
        val ivTable = holder.getView<ImageView>(R.id.iv_table)
        Glide.with(mcontext).load(item).into(ivTable)
    }
}
