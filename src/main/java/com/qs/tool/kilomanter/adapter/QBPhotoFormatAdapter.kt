/*
 * Binds each QBPhotoAlbumBean to one row of duod_item_photo_format: Glide loads the picture at
 * path as the thumbnail, and name and format fill two text views.
 */
package com.qs.tool.kilomanter.adapter

import android.content.Context
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.qs.tool.kilomanter.R
import com.qs.tool.kilomanter.bean.QBPhotoAlbumBean

/** The gallery's pictures as a list: thumbnail, file name and format. */
class QBPhotoFormatAdapter(var mcontext: Context) :
    BaseQuickAdapter<QBPhotoAlbumBean, BaseViewHolder>(R.layout.duod_item_photo_format) {

    override fun convert(holder: BaseViewHolder, item: QBPhotoAlbumBean) {
        // A path that fails to load, null included, shows glide_error_img.
        Glide.with(mcontext).load(item.path).error(R.mipmap.glide_error_img).into(holder.getView<ImageView>(R.id.iv_photo))
        holder.setText(R.id.tv_photo_name, item.name)
        holder.setText(R.id.tv_photo_format, item.format)
    }
}
