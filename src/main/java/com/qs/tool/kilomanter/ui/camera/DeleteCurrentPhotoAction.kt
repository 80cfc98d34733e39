/*
 * Removes the photo on the preview pager's current page and refreshes the preview screen. The
 * action reads the activity's photo lists, the ViewPager2 index and views by id, edits the lists
 * in place, then tells the adapter to rebind. If no photos remain it closes the activity;
 * otherwise it updates the page counter and reloads the two thumbnail views.
 */
package com.qs.tool.kilomanter.ui.camera

import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import com.bumptech.glide.Glide
import com.qs.tool.kilomanter.R
import com.qs.tool.kilomanter.dao.Photo

/**
 * Deletes the page the pager is showing from photos, and at the same index from copyPhotos and
 * markedPhotos when those lists are long enough, so all three stay aligned by index.
 */
class DeleteCurrentPhotoAction(listen: DeleteClickListener) : () -> Unit {
      private val activity = listen.activity
      override fun invoke() {
            activity.photos?.let { photo: Photo ->
                  if (photo.paths!!.size > activity.findViewById<ViewPager2>(R.id.imgs_viewpager).currentItem) {
                        // All three removals run before notifyDataSetChanged, so each one uses the
                        // same currentItem the user was looking at.
                        photo.paths!!.removeAt(activity.findViewById<ViewPager2>(R.id.imgs_viewpager).currentItem)

                        if (activity.copyPhotos != null && activity.copyPhotos!!.paths!!.size > activity.findViewById<ViewPager2>(R.id.imgs_viewpager).currentItem) {
                              activity.copyPhotos!!.paths!!.removeAt(activity.findViewById<ViewPager2>(R.id.imgs_viewpager).currentItem)
                        }
                        if (activity.markedPhotos != null && activity.markedPhotos!!.paths!!.size > activity.findViewById<ViewPager2>(R.id.imgs_viewpager).currentItem) {
                              activity.markedPhotos!!.paths!!.removeAt(activity.findViewById<ViewPager2>(R.id.imgs_viewpager).currentItem)
                        }
                        activity.mAdapter.notifyDataSetChanged()

                        // With the last photo gone the counter is set to 0/0 and the screen
                        // closes.
                        if (photo.paths!!.size == 0) {
                              activity.findViewById<TextView>(R.id.tv_photo_number).text = "0/0"
                              activity.finish()
                        } else {
                              // The counter shows the page now at the current index, counted
                              // from 1: deleting page 2 of 4 leaves "2/3".
                              activity.findViewById<TextView>(R.id.tv_photo_number).text =
                                    ((activity.findViewById<ViewPager2>(R.id.imgs_viewpager).currentItem + 1).toString()
                                          + "/" + photo.paths!!.size)
                              // Index 0 loads into iv_one and every later index into iv_two, so
                              // with three paths iv_two receives paths 1 then 2 and ends up
                              // showing the last one.
                              for (i in 0 until activity.photos!!.paths!!.size) {
                                    if (i == 0) {
                                          Glide.with(activity).load(activity.photos!!.paths!![i]).into(activity.findViewById<ImageView>(R.id.iv_one))
                                    } else {
                                          Glide.with(activity).load(activity.photos!!.paths!![i]).into(activity.findViewById<ImageView>(R.id.iv_two))
                                    }
                              }
                        }
                  }
            }
      }
}
