package com.qs.tool.kilomanter.ui.huoshan.camera

import android.content.Context
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.qs.tool.kilomanter.R

/**
 * The picture chooser's grid: the camera tile first, then the gallery's pictures with their check marks. The chosen
 * positions are kept here, so a position can be marked before the gallery reload that fills it.
 */
class QBChoosePicAdapter(context: Context, list: MutableList<QBChoosePicBean>, intentType: Int) :
    BaseMultiItemQuickAdapter<QBChoosePicBean, BaseViewHolder>(list) {
    private val chosen = HashSet<Int>()

    init {
        addItemType(4, R.layout.qt_choose_pic_camera_wm)
        addItemType(1, R.layout.qt_choose_pic_iv_wm)
        addChildClickViewIds(R.id.iv_choose_camera, R.id.iv_choose_pic)
    }

    override fun convert(holder: BaseViewHolder, item: QBChoosePicBean) {
        if (item.itemType != 1) return
        val options = RequestOptions().centerCrop().placeholder(R.mipmap.glide_error_img).error(R.mipmap.glide_error_img)
        Glide.with(context).load(item.url).apply(options).into(holder.getView<ImageView>(R.id.iv_choose_pic))
        holder.setImageResource(R.id.iv_choose_state, if (holder.layoutPosition in chosen) R.mipmap.check_box_yes else R.mipmap.check_box_no)
    }

    /** Unchecks every picture. */
    fun deleteAllChoosePicture() {
        chosen.clear()
    }

    /** Checks or unchecks the picture at [position], the one picture chosen. */
    fun setChooseOnePicture(position: Int, checked: Boolean) {
        if (checked) chosen.add(position) else chosen.remove(position)
    }

    /** Checks or unchecks the picture at [position], one of the two pictures chosen. */
    fun setChooseTwoPicture(position: Int, checked: Boolean) {
        if (checked) chosen.add(position) else chosen.remove(position)
    }
}
