/*
 * Deletes photos for a QBComplateActivity on click. If the selected count equals the shown paths,
 * the whole entry is removed; otherwise only the chosen paths go. Records nest up to three levels:
 * fileDaoBean keeps childDatas as JSON in fileDaoBeans, and each child keeps childTwoDatas the
 * same way. So an edit at a lower level is re-serialized upward, and only fileDaoBean is saved
 * through mViewModel. The result is read from mViewModel.status, and its tag ("delete_all" or
 * "delete_iamge") decides whether the activity finishes or redraws.
 */
package com.qs.tool.kilomanter.ui.home

import androidx.lifecycle.Observer
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.qs.tool.kilomanter.ext.loadInter
import com.qs.tool.kilomanter.util.QBMmkvUtil
import com.qs.tool.kilomanter.util.QBRxUtils

class DeleteClickListener(val activity: QBComplateActivity) :QBRxUtils.OnEvent {
    override fun onEventClick() {
        loadInter(activity){
        // With no loaded photo set there is nothing to delete, and return@loadInter leaves only
        // this block.
        if (activity.photos == null) {
            return@loadInter
        }
        // When every shown photo is selected, the whole entry goes rather than single images.
        if (activity.isSelectorNumber == activity.paths.size) {
            //一级
            if (activity.level == 0 && activity.fileDaoBean.creatTime == activity.photos!!.creatTime){
                activity.mViewModel.deleteFile(activity.fileDaoBean,"delete_all")
                // Each click adds another lifecycle-bound observer, and it acts only on the tag
                // passed to the call above.
                activity.mViewModel.status.observe(activity, object : Observer<String> {
                    override fun onChanged(status: String) {
                        if (status.equals("delete_all")) {
                            QBMmkvUtil.set("isrefresh",true)
                            activity.finish()
                        }
                    }
                })
            }else if (activity.level == 1) {
                // The size check skips the delete, rather than throwing, when childPositon is out
                // of range.
                if (activity.childDatas.size>activity.childPositon) {
                    activity.childDatas.removeAt(activity.childPositon)
                    val gson = Gson()
                    // fileDaoBeans holds the child list as JSON, so the shortened list is
                    // serialized back before the parent bean is saved.
                    activity.fileDaoBean.fileDaoBeans = gson.toJson(activity.childDatas)
                    activity.mViewModel.updateFile(activity.fileDaoBean,"delete_iamge")
                    activity.mViewModel.status.observe(activity, object : Observer<String> {
                        override fun onChanged(status: String) {
                            if (status.equals("delete_iamge")) {
                                QBMmkvUtil.set("isrefresh",true)
                                activity.finish()
                            }
                        }
                    })
                }
            } else if (activity.level == 2) {
                // Same as level 1, one level deeper; only childTwoPositon is range-checked here.
                if (activity.childTwoDatas.size>activity.childTwoPositon) {
                    val gson = Gson()
                    activity.childTwoDatas.removeAt(activity.childTwoPositon)
                    // Level-2 edits go up twice: first into the parent child's fileDaoBeans, then
                    // into fileDaoBean, because only fileDaoBean is saved.
                    activity.childDatas[activity.childPositon].fileDaoBeans = gson.toJson(activity.childTwoDatas)
                    activity.fileDaoBean.fileDaoBeans = gson.toJson(activity.childDatas)
                    activity.mViewModel.updateFile(activity.fileDaoBean,"delete_iamge")
                    activity.mViewModel.status.observe(activity, object : Observer<String> {
                        override fun onChanged(status: String) {
                            if (status.equals("delete_iamge")) {
                                QBMmkvUtil.set("isrefresh",true)
                                activity.finish()
                            }
                        }
                    })
                }
            }
        } else {
            // Partial delete: each chosen path is removed both from the stored JSON image list at
            // the current level and from photos.paths.
            if (activity.level == 0) {
                val images = activity.fileDaoBean.images
                if (!images.isNullOrEmpty()) {
                    val type = object : TypeToken<MutableList<String>>() {}.type
                    val gson = Gson()
                    // images is a JSON array of path strings; this mutable copy is edited and then
                    // written back.
                    val userIdStrings = gson.fromJson<MutableList<String>>(activity.fileDaoBean.images, type)
                    // Walking j downward keeps the indices still to visit valid after
                    // photos.paths.removeAt(j). Example: stored [a,b,c], paths a,b,c with only b
                    // chosen: j=2 skips, j=1 matches i=1, leaving stored [a,c] and photos.paths
                    // [a,c].
                    for (j in activity.photos!!.paths!!.indices.reversed()) {
                        // The chosen flag is read from activity.paths, while removal happens in
                        // photos.paths, both indexed by j.
                        if (activity.paths[j].isChoose) {
                            for (i in userIdStrings.indices.reversed()) {
                                if (activity.paths[j].path!!.equals(userIdStrings[i])
                                ) {
                                    // One stored entry goes per chosen photo, so a duplicate path
                                    // does not remove photos.paths[j] twice.
                                    userIdStrings.removeAt(i)
                                    activity.photos!!.paths!!.removeAt(j)
                                    break
                                }
                            }
                        }
                    }
                    //重新组装
                    activity.fileDaoBean.images = gson.toJson(userIdStrings)
                }
            } else if (activity.level == 1) {
                // Same matching as level 0, but the list comes from the selected child, and the
                // result is re-serialized into fileDaoBean.
                if (activity.childDatas.size > activity.childPositon) {
                    val images = activity.childDatas[activity.childPositon].images
                    if (!images.isNullOrEmpty()) {
                        val type = object : TypeToken<MutableList<String>>() {}.type
                        val gson = Gson()
                        val userIdStrings = gson.fromJson<MutableList<String>>(
                            activity.childDatas[activity.childPositon].images,
                            type
                        )
                        for (j in activity.photos!!.paths!!.indices.reversed()) {
                            if (activity.paths[j].isChoose) {
                                for (i in userIdStrings.indices.reversed()) {
                                    if (activity.paths[j].path!!.equals(userIdStrings[i])
                                    ) {
                                        userIdStrings.removeAt(i)
                                        activity.photos!!.paths!!.removeAt(j)
                                        break
                                    }
                                }
                            }
                        }
                        //替换
                        activity.childDatas[activity.childPositon].images =
                            gson.toJson(userIdStrings)
                        // Without rebuilding the parent's fileDaoBeans, the edit to the child's
                        // images would not reach the saved bean.
                        activity.fileDaoBean.fileDaoBeans = gson.toJson(activity.childDatas)
                    }
                }
            } else if (activity.level == 2) {
                // Level 2 reads the grandchild's images and must rebuild two enclosing JSON
                // strings afterwards.
                if (activity.childTwoDatas.size > activity.childTwoPositon) {
                    val images = activity.childTwoDatas[activity.childTwoPositon].images
                    if (!images.isNullOrEmpty()) {
                        val type = object : TypeToken<MutableList<String>>() {}.type
                        val gson = Gson()
                        val userIdStrings = gson.fromJson<MutableList<String>>(
                            activity.childTwoDatas[activity.childTwoPositon].images,
                            type
                        )
                        for (j in activity.photos!!.paths!!.indices.reversed()) {
                            if (activity.paths[j].isChoose) {
                                for (i in userIdStrings.indices.reversed()) {
                                    if (activity.paths[j].path!!.equals(userIdStrings[i])
                                    ) {
                                        userIdStrings.removeAt(i)
                                        activity.photos!!.paths!!.removeAt(j)
                                        break
                                    }
                                }
                            }
                        }
                        //替换
                        activity.childTwoDatas[activity.childTwoPositon].images =
                            gson.toJson(userIdStrings)
                        // Rebuilt from the innermost list outward, in this order, so each outer
                        // JSON contains the edited inner one.
                        activity.childDatas[activity.childPositon].fileDaoBeans =
                            gson.toJson(activity.childTwoDatas)
                        activity.fileDaoBean.fileDaoBeans = gson.toJson(activity.childDatas)
                    }
                }
            }
            // updateFile runs for every level here, including when the images list was empty and
            // nothing changed.
            activity.mViewModel.updateFile(activity.fileDaoBean,"delete_iamge")
            activity.mViewModel.status.observe(activity, object : Observer<String> {
                override fun onChanged(status: String) {
                    if (status.equals("delete_iamge")) {
                        QBMmkvUtil.set("isrefresh",true)
                        // On the update tag the activity stays open and redraws through showOld
                        // and its adapter, instead of finishing as after a full delete.
                        activity.showOld()
                        activity.mAdapter.notifyDataSetChanged()
                    }
                }
            })
        }
    }
    }

}
