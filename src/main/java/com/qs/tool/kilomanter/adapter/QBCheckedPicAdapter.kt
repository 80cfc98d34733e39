/*
 * Shows the chosen pictures from path or URL strings through Glide with a center crop and one
 * shared placeholder and error image. A tap on a row's state icon passes that row's adapter
 * position to an optional delete listener.
 */
package com.qs.tool.kilomanter.adapter

import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.qs.tool.kilomanter.R
import com.qs.tool.kilomanter.util.QBRxUtils

class QBCheckedPicAdapter : BaseQuickAdapter<String, BaseViewHolder>(R.layout.qt_item_checked_picture) {

    private var listener: OnDeleteButtonListener? = null

    fun setOnDeleteButtonListener(listener: OnDeleteButtonListener?) {
        this.listener = listener
    }

    override fun convert(holder: BaseViewHolder, item: String) {
        val options = RequestOptions().centerCrop().placeholder(R.mipmap.glide_error_img).error(R.mipmap.glide_error_img)
        Glide.with(context).load(item).apply(options).into(holder.getView<ImageView>(R.id.item_checked_picture_pic))

        // The handler is attached on each bind and reads adapterPosition only when tapped, so the
        // position reported follows earlier inserts and removals.
        QBRxUtils.doubleClick(holder.getView(R.id.iv_choose_state), object : QBRxUtils.OnEvent {
            override fun onEventClick() {
                if (null != listener)
                    listener?.delete(holder.adapterPosition)
            }
        })
    }

    /**
     * Implemented by the owning screen, which is expected to remove the picture at the given
     * position.
     */
    interface OnDeleteButtonListener {
        fun delete(position: Int)
    }


}
