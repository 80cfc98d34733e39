/*
 * Binds each QBStarBean to a grid cell with its name and a checkbox image, ticked only for the
 * cell whose position matches the stored choice.
 */
package com.qs.tool.kilomanter.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.qs.tool.kilomanter.R
import com.qs.tool.kilomanter.bean.QBStarBean
import com.qs.tool.kilomanter.util.QBMmkvUtil

/** The star signs' grid; the one stored under "star_position" (counted from 1) is marked. */
class QBStarSelectAdapter : BaseQuickAdapter<QBStarBean, BaseViewHolder>(R.layout.duod_item_star) {

    override fun convert(holder: BaseViewHolder, item: QBStarBean) {
        holder.setText(R.id.tv_star_name, item.name)
        // layoutPosition counts from 0 and the stored value from 1: a stored 3 ticks the third
        // cell (layoutPosition 2).
        val chosen = QBMmkvUtil.getInt("star_position") == holder.layoutPosition + 1
        holder.setImageResource(R.id.iv_star_state, if (chosen) R.mipmap.check_box_yes else R.mipmap.check_box_no)
    }
}
