package com.qs.tool.kilomanter.ui.mine

import android.content.Intent
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.qs.tool.kilomanter.R
import com.qs.tool.kilomanter.dao.FileDaoBean
import com.qs.tool.kilomanter.dao.Photo
import com.qs.tool.kilomanter.ext.loadInter
import com.qs.tool.kilomanter.ui.camera.QBPhotoPreviewActivity
import com.qs.tool.kilomanter.ui.home.QBComplateActivity

/**
 * Item click handler for the document list; every branch runs inside loadInter, so nothing happens
 * until its callback fires.
 */
class QBMineDocumentFragmentItemClick(private val fragment: QBMineDocumentFragment) :
    OnItemClickListener {
    override fun onItemClick(madapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        loadInter(fragment.requireActivity()){
            // Scanned document types open the photo preview directly
            if (fragment.getDatas()[position].type==3||fragment.getDatas()[position].type==4||
                fragment.getDatas()[position].type==6
                ||fragment.getDatas()[position].type==5||fragment.getDatas()[position].type==7||
                fragment.getDatas()[position].type==8
            ){
                // Entries with no serialized images open nothing.
                if (!TextUtils.isEmpty(fragment.getDatas()[position].images)){
                    val photos: MutableList<String> = ArrayList()
                    // Images are stored as a JSON array of picture paths, read back with Gson and
                    // copied into a mutable list.
                    val array = Gson().fromJson<ArrayList<String>>(
                        fragment.getDatas()[position].images,
                        object : TypeToken<ArrayList<String>>() {}.type
                    )
                    for (i in array.indices) {
                        photos.add(array[i])
                    }
                    val photo = Photo(
                        photos,
                        fragment.getType(fragment.getDatas()[position].type),
                        fragment.getDatas()[position].title,
                        fragment.getDatas()[position].cardType,
                        fragment.level,
                        fragment.getDatas()[position].creatTime!!
                    )
                    fragment.startActivity(
                        Intent(fragment.requireActivity(), QBPhotoPreviewActivity::class.java).putExtra(
                            "photos",
                            photo
                        )
                    )
                }
            }else{
                // Guards against a position past the current list, for example when the list
                // shrank before the callback ran.
                if (fragment.getDatas().size > position) {
                    // Clears selection state on all items before the list content changes.
                    fragment.mAdapter.updateAllItems(false)
                    // Remembers the clicked index per depth: positon for the top level,
                    // childPositon for the first sublevel. Level 2 clicks are not recorded.
                    if (fragment.level==0){
                        fragment.positon=position
                    }else if (fragment.level==1){
                        fragment.childPositon=position
                    }
                    if (fragment.getDatas()[position].isFolder) {
                        fragment.view!!.findViewById<TextView>(R.id.tv_back_level).visibility =
                            View.VISIBLE
                        if (fragment.level==0){
                            fragment.view!!.findViewById<ImageView>(R.id.iv_add_fold).visibility =
                                View.VISIBLE
                            if (fragment.getDatas()[position].isFolder) {
                                val listType = object : TypeToken<MutableList<FileDaoBean>>() {}.type
                                val gson = Gson()
                                // Reads from positon, which was just set to position at level 0,
                                // so this is the clicked folder.
                                if (TextUtils.isEmpty(fragment.getDatas()[fragment.positon].fileDaoBeans)) {
                                    // A folder with no stored children becomes an empty list
                                    // rather than a parse of an empty string.
                                    fragment.childDatas = ArrayList()
                                } else {
                                    fragment.childDatas = gson.fromJson<MutableList<FileDaoBean>>(
                                        fragment.getDatas()[fragment.positon].fileDaoBeans,
                                        listType
                                    )
                                }
                            }
                            // level must change before sortData and getDatas, which are called
                            // with the new depth so the adapter shows the child list.
                            fragment.level = 1
                            fragment.sortData()
                            // The list is set again right after this block, so at level 0 sorting
                            // and resetting happen twice.
                            fragment.mAdapter.setNewInstance(fragment.getDatas())
                        }else if (fragment.level==1){
                            // The add-folder button is only shown at the top level; folders cannot
                            // be created two levels down.
                            fragment.view!!.findViewById<ImageView>(R.id.iv_add_fold).visibility =
                                View.GONE
                            if (fragment.getDatas()[position].isFolder) {
                                val listType = object : TypeToken<MutableList<FileDaoBean>>() {}.type
                                val gson = Gson()
                                if (TextUtils.isEmpty(fragment.getDatas()[position].fileDaoBeans)) {
                                    fragment.childTwoDatas = ArrayList()
                                } else {
                                    fragment.childTwoDatas = gson.fromJson<MutableList<FileDaoBean>>(
                                        fragment.getDatas()[position].fileDaoBeans,
                                        listType
                                    )
                                }
                            }
                            // Level 2 is the deepest level this handler opens; a folder clicked at
                            // level 2 changes no data and only refreshes the list.
                            fragment.level = 2
                        }
                        fragment.sortData()
                        fragment.mAdapter.setNewInstance(fragment.getDatas())
                    } else {
                        if (!TextUtils.isEmpty(fragment.getDatas()[position].images)){
                            val photos: MutableList<String> = ArrayList()
                            val array = Gson().fromJson<ArrayList<String>>(
                                fragment.getDatas()[position].images,
                                object : TypeToken<ArrayList<String>>() {}.type
                            )
                            for (i in array.indices) {
                                photos.add(array[i])
                            }
                            val photo = Photo(
                                photos,
                                fragment.getType(fragment.getDatas()[position].type),
                                fragment.getDatas()[position].title,
                                fragment.getDatas()[position].cardType,
                                fragment.level,
                                fragment.getDatas()[position].creatTime!!
                            )
                            var id :Int
                            // At level 0 the clicked entry's own id is sent. Deeper down, the id
                            // of the top-level folder at positon is sent instead, read from datas
                            // rather than getDatas.
                            if (fragment.level==0){
                                id = fragment.datas!![position].id
                            }else{
                                id = fragment.datas!![fragment.positon].id
                            }
                            fragment.startActivity(
                                Intent(fragment.requireActivity(), QBComplateActivity::class.java).putExtra(
                                    "id",
                                    id
                                ).putExtra("photos", photo)
                            )
                        }
                    }
                    // After any in-range click, the bottom action bar, search bar and file header
                    // are hidden and the plain top bar is shown.
                    fragment.view!!.findViewById<LinearLayout>(R.id.ly_buttom_action).visibility =
                        View.GONE
                    fragment.view!!.findViewById<LinearLayout>(R.id.ly_search).visibility =
                        View.GONE
                    fragment.view!!.findViewById<LinearLayout>(R.id.ly_top_file).visibility =
                        View.GONE
                    fragment.view!!.findViewById<LinearLayout>(R.id.ly_top).visibility =
                        View.VISIBLE
                }
            }
        }
    }
}
