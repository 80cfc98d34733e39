/*
 * Handles clicks on the toolbar's right button, and the button's current text decides the action.
 * When it reads "批量", the block passed to loadInter switches the screen to a selection layout.
 * That block rebuilds activity.paths from the album's paths with every item unchosen. It also
 * installs a child-click listener that keeps activity.isSelectorNumber and the title in step with
 * the ticks. Any other text selects all items.
 */
package com.qs.tool.kilomanter.ui.home

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.qs.tool.kilomanter.R
import com.qs.tool.kilomanter.bean.QBPhotoAlbumBean
import com.qs.tool.kilomanter.ext.loadInter

class QBComplateActivityClickListener(val activity: QBComplateActivity) :
    View.OnClickListener {

    override fun onClick(v: View?) {
        var text = activity.findViewById<TextView>(R.id.tv_right).text.toString()
        if (text.trim().toString().equals("批量")) {
            activity.loadInter {
                activity.findViewById<RecyclerView>(R.id.ry_photo_choose).visibility =
                    View.VISIBLE
                activity.findViewById<RelativeLayout>(R.id.rly_photo).visibility = View.GONE
                activity.findViewById<TextView>(R.id.tv_left).text = "取消"
                activity.findViewById<TextView>(R.id.tv_left).visibility = View.VISIBLE
                activity.findViewById<ImageView>(R.id.iv_back).visibility = View.GONE
                activity.findViewById<TextView>(R.id.tv_title).text = "已选择0项"
                activity.findViewById<TextView>(R.id.tv_right).text = "全选"
                activity.findViewById<LinearLayout>(R.id.ly_buttom).visibility = View.GONE
                activity.findViewById<TextView>(R.id.tv_delete).visibility = View.VISIBLE
                activity.findViewById<RecyclerView>(R.id.ry_photo_choose).adapter =
                    activity.getAdapter()
                activity.isSelectorNumber = 0
                // photos must be non-null here; if its paths is null the new list stays empty and
                // the adapter shows no items.
                activity.paths = ArrayList()
                activity.photos!!.paths?.forEach {
                    var photo = QBPhotoAlbumBean()
                    photo.path = it
                    photo.isChoose = false
                    photo.isShowChoose = false
                    activity.paths.add(photo)
                }
                activity.getAdapter().setNewInstance(activity.paths)
                activity.getAdapter()
                    .setOnItemChildClickListener { madapter, view, i ->
                        if (view.id == R.id.iv_choose_state) {
                            //单选
                            activity.getAdapter().updateItems(
                                i
                            )
                            // The count follows the item's isChoose as read after updateItems(i):
                            // with 2 ticked, an item now chosen gives 3, one now unchosen gives 1.
                            if (activity.paths[i].isChoose) {
                                activity.isSelectorNumber += 1
                            } else {
                                activity.isSelectorNumber -= 1
                            }
                            activity.findViewById<TextView>(R.id.tv_title).text =
                                "已选择图片" + activity.isSelectorNumber + "张"
                        }
                    }
            }

        } else {
            //全选
            activity.isSelectorNumber = activity.paths.size
            // With 5 entries in paths the count becomes 5 and the title reads "已选择5项", before
            // updateAllItems is called with true.
            activity.findViewById<TextView>(R.id.tv_title).text =
                "已选择" + activity.isSelectorNumber + "项"
            activity.getAdapter().updateAllItems(
                true
            )

        }

    }
}
