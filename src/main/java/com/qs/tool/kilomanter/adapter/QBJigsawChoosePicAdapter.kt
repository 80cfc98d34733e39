/*
 * Shows choosable pictures mixed with a second item kind, picking each row's layout from the
 * bean's item type: 1 for a picture with a check box, 2 for a frame that is collapsed to zero
 * height. Picture rows load the bean's url through Glide and draw a checked or unchecked box from
 * isChecked. Taps on the picture are reported as child clicks, so the caller can flip isChecked
 * and refresh the row.
 */
package com.qs.tool.kilomanter.adapter

import android.annotation.SuppressLint
import android.widget.FrameLayout
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.qs.tool.kilomanter.R
import com.qs.tool.kilomanter.ui.huoshan.camera.QBChoosePicBean
import com.qs.tool.kilomanter.util.ImageUtils

class QBJigsawChoosePicAdapter(list: MutableList<QBChoosePicBean>?, intentType: Int) :
        BaseMultiItemQuickAdapter<QBChoosePicBean, BaseViewHolder>(list) {

    /**
     * Starts at 3 but is replaced by the constructor argument in init.
     */
    var intentType = 3;


    init {
        addItemType(1, R.layout.qt_choose_pic_iv_wm)
        addItemType(2, R.layout.qt_choose_pic_a_wm)
        addChildClickViewIds(R.id.iv_choose_pic)
        this.intentType = intentType

    }


    @SuppressLint("UseCompatLoadingForDrawables")
    override fun convert(holder: BaseViewHolder, item: QBChoosePicBean) {
        when (holder.itemViewType) {
            //广告
            2 -> {
                val adTable = holder.getView<FrameLayout>(R.id.ly_ad_table)
                val lp = adTable.layoutParams
                // A zero height keeps the item in the data, and so in the positions, while it
                // takes no space on screen.
                lp.height = 0
                adTable.layoutParams = lp

            }

            //照片
            1 -> {
                var img = holder.getView<ImageView>(R.id.iv_choose_pic);
                var ivChooseState = holder.getView<ImageView>(R.id.iv_choose_state);


                val options = RequestOptions().centerCrop().placeholder(R.mipmap.glide_error_img)
                        .error(R.mipmap.glide_error_img)
                Glide.with(context).load(item.url)
                        .apply(options).into(img)
                // Both branches set an image, so a recycled row never keeps the previous picture's
                // check state.
                if (item.isChecked) {
                    ImageUtils.setImageRes(ivChooseState, R.mipmap.check_box_yes);
                } else {
                    ImageUtils.setImageRes(ivChooseState, R.mipmap.check_box_no);
                }
            }
        }
    }
}
