/*
 * Shows a horizontal or grid list of card kinds, each row with its label, a background image
 * picked from that label, and a selector overlay shown only while the bean's isChoose flag is set.
 * updateItem clears every isChoose flag, sets it on the given position and redraws the whole list,
 * so after it runs exactly one bean is chosen. Taps on the card image are reported as child
 * clicks, which the caller can route into updateItem.
 */
package com.qs.tool.kilomanter.adapter

import android.content.Context

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.qs.tool.kilomanter.R
import com.qs.tool.kilomanter.bean.QBCardTypeBean

class QBCardTypeAdapter(var mcontext: Context) :
        BaseQuickAdapter<QBCardTypeBean, BaseViewHolder>(R.layout.duod_item_card_type) {

    init {
        addChildClickViewIds(R.id.iv_card_bg)
    }

    /**
     * position must be a valid index into data, or data.get throws. Every row is cleared before
     * the new one is marked, and the whole list is redrawn because the previously chosen row could
     * be anywhere.
     */
    fun updateItem(position: Int) {
        val size = data.size
        for (i in 0 until size) {
            if (data.get(i).isChoose) {
                data.get(i).isChoose = false
            }
        }
        data.get(position).isChoose = true
        notifyDataSetChanged()
    }

    override fun convert(holder: BaseViewHolder, item: QBCardTypeBean) {
        holder.setText(R.id.tv_card_type, item.type)
        if (item.isChoose) {
            holder.setVisible(R.id.iv_card_selector_bg, true)
        } else {
            // Gone rather than invisible, so an unchosen row's selector takes no space.
            holder.setGone(R.id.iv_card_selector_bg, true)
        }
        // Matches the label text exactly; a label not listed here sets no image, so a recycled row
        // keeps whatever card image it showed before.
        when (item.type) {
            "身份证" -> {
                holder.setImageResource(R.id.iv_card_bg, R.mipmap.ic_card_id)

            }
            "银行卡" -> {
                holder.setImageResource(R.id.iv_card_bg, R.mipmap.ic_card_bank)

            }
            "驾驶证" -> {
                holder.setImageResource(R.id.iv_card_bg, R.mipmap.ic_jiashi)

            }
            "行驶证" -> {
                holder.setImageResource(R.id.iv_card_bg, R.mipmap.ic_xingshi)
            }
            "户口本" -> {
                holder.setImageResource(R.id.iv_card_bg, R.mipmap.ic_hukou_main)
            }
            "护照" -> {
                holder.setImageResource(R.id.iv_card_bg, R.mipmap.ic_huzhao)
            }

            "卡证(双拼)" -> {
                holder.setImageResource(R.id.iv_card_bg, R.mipmap.ic_card_z_sh)
            }

            "卡证" -> {
                holder.setImageResource(R.id.iv_card_bg, R.mipmap.ic_card_z)
            }

            "户口本(双拼)" -> {
                holder.setImageResource(R.id.iv_card_bg, R.mipmap.ic_hukou_double)
            }


        }

    }
}
