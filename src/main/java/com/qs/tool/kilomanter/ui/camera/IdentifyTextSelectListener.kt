/*
 * Handles the choices from the identify-text dialog on the photo preview screen. Position 1 saves:
 * in edit mode it returns the photo list to the caller at once. Outside edit mode it builds a
 * FileDaoBean from the photos, asks the view model to insert it with the tag save_insert, and
 * observes the view model's status through a SaveInsertObserver, which ends the flow. Positions 3
 * and 4 step the pager back or forward by one page.
 */
package com.qs.tool.kilomanter.ui.camera

import android.content.Intent
import androidx.viewpager2.widget.ViewPager2
import com.google.gson.Gson
import com.qs.tool.kilomanter.R
import com.qs.tool.kilomanter.dao.FileDaoBean
import com.qs.tool.kilomanter.dialog.IdentifyTextDialogQB
import com.qs.tool.kilomanter.dialog.ProgressDialogQB
import com.qs.tool.kilomanter.util.QBMmkvUtil

class IdentifyTextSelectListener(val activity: QBPhotoPreviewActivity, val currentType: Int) : IdentifyTextDialogQB.OnSelectActionListener {
      override fun sure(currentPosition: Int) {
            // Current position: 0 back tip, 1 save, 3 previous, 4 next
            when (currentPosition) {
                  0 -> activity.showBackTip()
                  1 -> {
                        // A null photo list makes the save choice do nothing, not even show the
                        // progress dialog.
                        if (activity.photos != null) {
                              if (activity.dialogGX == null) {
                                    activity.dialogGX = ProgressDialogQB(activity)
                              }
                              activity.dialogGX!!.showDialog(activity.supportFragmentManager)
                              // In edit mode nothing is written here: the list goes straight back
                              // with result 1009, using markedPhotos if present and photos
                              // otherwise.
                              if (activity.isEdit) {
                                    activity.dialogGX?.dismiss()
                                    QBMmkvUtil.set("isrefresh", true)
                                    val intent = Intent()
                                    if (activity.markedPhotos != null) {
                                          intent.putExtra("photos", activity.markedPhotos)
                                    } else {
                                          intent.putExtra("photos", activity.photos)
                                    }
                                    activity.setResult(1009, intent)
                                    activity.finish()
                              } else {
                                    // Progress starts at 0 and rises by one per copied path, so
                                    // three paths report 1, 2 and 3.
                                    activity.updateProgress(0)
                                    val bean = FileDaoBean()
                                    bean.isFolder = false
                                    bean.title = activity.photos!!.title
                                    // creatTime records the save moment in epoch milliseconds.
                                    bean.creatTime = System.currentTimeMillis()
                                    bean.level = 0
                                    bean.type = activity.contentType
                                    bean.cardType = activity.cardType ?: ""
                                    val images: MutableList<String> = ArrayList()
                                    var progress = 0
                                    for (position in 0 until activity.photos!!.paths!!.size) {
                                          images.add(activity.photos!!.paths!![position])
                                          progress++
                                          activity.updateProgress(progress)
                                    }
                                    // The paths are stored as one JSON array string in images.
                                    bean.images = Gson().toJson(images)
                                    // The tag passed here is the value SaveInsertObserver waits
                                    // for on status before closing the screen; currentType reaches
                                    // that observer through this listener.
                                    activity.mViewModel.insertFile(bean, "save_insert")
                                    activity.mViewModel.status.observe(activity, SaveInsertObserver(this))
                              }
                        }
                  }

                  // Positions not listed, such as 2, fall through the when and do nothing.
                  3 -> activity.findViewById<ViewPager2>(R.id.imgs_viewpager).currentItem = activity.findViewById<ViewPager2>(R.id.imgs_viewpager).currentItem - 1
                  4 -> activity.findViewById<ViewPager2>(R.id.imgs_viewpager).currentItem = activity.findViewById<ViewPager2>(R.id.imgs_viewpager).currentItem + 1
            }
      }
}
