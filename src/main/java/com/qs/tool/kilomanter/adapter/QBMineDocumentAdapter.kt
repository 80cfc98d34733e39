/*
 * Lists saved documents and folders from FileDaoBean rows, showing one of two sections of the same
 * row layout for each. Folders show their title and the count of entries decoded from the JSON in
 * fileDaoBeans; files decode their image paths from the JSON in images and show the first as a
 * thumbnail, the page count, the creation time and a label from getType. Selection lives in each
 * bean's isChoose flag, changed through updateItems and updateAllItems. Taps on the more button
 * and the check box are reported as child clicks.
 */
package com.qs.tool.kilomanter.adapter

import android.content.Context
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.qs.tool.kilomanter.R
import com.qs.tool.kilomanter.dao.FileDaoBean
import com.qs.tool.kilomanter.util.QBDateUtils as QB2DateUtils

class QBMineDocumentAdapter(var mcontext: Context) :
        BaseQuickAdapter<FileDaoBean, BaseViewHolder>(R.layout.duod_item_document) {

    init {
        addChildClickViewIds(R.id.iv_fold_more)
        addChildClickViewIds(R.id.iv_choose_state)
    }

    fun updateAllItems(checked: Boolean) {
        val list: List<FileDaoBean> = data
        val size = data.size
        for (i in 0 until size) {
            // Folders are skipped, so select-all marks only files and leaves folder flags
            // untouched.
            if (!data.get(i).isFolder)
                data.get(i).isChoose = checked
        }
        notifyDataSetChanged()
    }

    fun updateItems(position: Int) {
        // position must index data; only this row flips and is redrawn, so other selections stay.
        data.get(position).isChoose = !data.get(position).isChoose
        notifyItemChanged(position)

    }

    override fun convert(holder: BaseViewHolder, item: FileDaoBean) {

        var list: MutableList<String>;
        if (item.isFolder) {
            holder.setVisible(R.id.ly_fold, true)
            holder.setGone(R.id.ly_file, true)
            holder.setText(R.id.tv__fold_title, item.title)
            val type = object : TypeToken<List<FileDaoBean>>(){}.type
            val gson = Gson()
            // A null or empty JSON string counts as zero entries instead of being parsed.
            if (item.fileDaoBeans.isNullOrEmpty()) {
                holder.setText(R.id.tv_fold_number, "0项")
            } else {
                var list = gson.fromJson<MutableList<FileDaoBean>>(item.fileDaoBeans, type)
                holder.setText(R.id.tv_fold_number, list.size.toString() + "项")

            }
        } else {
            holder.setGone(R.id.ly_fold, true)
            holder.setVisible(R.id.ly_file, true)
            val type = object : TypeToken<List<String>>(){}.type
            val gson = Gson()
            // A document with no stored images shows as a document with no pages.
            list = if (item.images.isNullOrEmpty()) mutableListOf() else gson.fromJson<MutableList<String>>(item.images, type)

            val ivTable = holder.getView<ImageView>(R.id.iv_table)
            if (list.size > 0) {
                Glide.with(mcontext).load(list.get(0)).into(ivTable)
            } else {
                // Clearing matters on recycled rows: without it a document with no pages could
                // show an earlier document's thumbnail.
                Glide.with(mcontext).clear(ivTable)
            }

            holder.setText(R.id.tv_doc_title, item.title)
            holder.setText(R.id.tv_image_number, list.size.toString())
            holder.setText(R.id.tv_time, QB2DateUtils.convertMsToDate1(item.creatTime))

            holder.setText(R.id.tv_type, getType(item.type))
            if (item.isChoose) {
                holder.setImageResource(R.id.iv_choose_state, R.mipmap.check_box_yes)
            } else {
                holder.setImageResource(R.id.iv_choose_state, R.mipmap.ic_check_no)
            }
        }
    }

    /**
     * Maps the stored type code to a label; for example 2 gives the text-recognition label, while
     * 0, 9 or any other unlisted code falls back to the document-scan label.
     */
    fun getType(type: Int) = when (type) {

        1 -> "证件扫描"
        2 -> "文字识别"
        3 -> "红酒识别"
        4 -> "营业执照核验"
        5 -> "格式转换"
        6 -> "拍照翻译"
        7 -> "车辆识别"
        8 -> "印章识别"
        else -> "文档扫描"

    }
}
