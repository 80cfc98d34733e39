package com.qs.tool.kilomanter.adapter

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.qs.tool.kilomanter.R

/** The pictures of a long puzzle, one below the other at full width. */
class QBPuzzleAdapter : BaseQuickAdapter<String, BaseViewHolder>(R.layout.qt_item_puzzle) {

    /**
     * Each item is a picture path or URL handed to Glide as is; failures show the error image.
     */
    override fun convert(holder: BaseViewHolder, item: String) {
        Glide.with(context).load(item).error(R.mipmap.glide_error_img).into(holder.getView<ImageView>(R.id.iv_puzzle))
    }
}
