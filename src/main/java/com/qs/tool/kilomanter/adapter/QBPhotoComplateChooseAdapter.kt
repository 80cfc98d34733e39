/*
 * Shows album photos, each with a check box, loading QBPhotoAlbumBean.path through Glide and
 * drawing the box checked or unchecked from isChoose. Selection lives on the beans: updateAllItems
 * sets every flag and redraws the list, while updateItems flips one row and redraws only that row.
 * Check-box taps are reported as child clicks for the caller to route into updateItems.
 */
package com.qs.tool.kilomanter.adapter

import android.content.Context
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.qs.tool.kilomanter.R
import com.qs.tool.kilomanter.bean.QBPhotoAlbumBean

class QBPhotoComplateChooseAdapter(var mcontext: Context) :
        BaseQuickAdapter<QBPhotoAlbumBean, BaseViewHolder>(R.layout.duod_item_complate_chosse_photo) {

    init {
        addChildClickViewIds(R.id.iv_choose_state)
    }

    fun updateAllItems(checked: Boolean) {
        val size = data.size
        for (i in 0 until size) {
            data.get(i).isChoose = checked
        }
        notifyDataSetChanged()
    }

    /**
     * position must be a valid index into data, or data.get throws.
     */
    fun updateItems(position: Int) {
        data.get(position).isChoose = !data.get(position).isChoose
        notifyItemChanged(position)

    }

    override fun convert(holder: BaseViewHolder, item: QBPhotoAlbumBean) {

        val ivTable = holder.getView<ImageView>(R.id.iv_choose_pic)
        Glide.with(mcontext).load(item.path).into(ivTable)
        if (item.isChoose) {
            holder.setImageResource(R.id.iv_choose_state, R.mipmap.check_box_yes)
        } else {
            holder.setImageResource(R.id.iv_choose_state, R.mipmap.check_box_no)
        }
    }
}
