/*
 * Opens a share dialog for the completion activity's current photos and sends the user's choice
 * back to that activity. The dialog is kept in the activity's GXShareDialog field. In the
 * selection callback, index 0 and 1 start permission requests 1 and 2, index 2 opens the photo
 * files in another app, and index 3 renames the photos with the dialog's text.
 */
package com.qs.tool.kilomanter.ui.home

import com.qs.tool.kilomanter.dialog.ShareDialogQB
import com.qs.tool.kilomanter.ext.loadInter
import com.qs.tool.kilomanter.ui.zmscan.QBShareFileScan
import com.qs.tool.kilomanter.util.QBRxUtils
import java.io.File

class QBComplateActivityEventClick(private val activity: QBComplateActivity) : QBRxUtils.OnEvent {

    override fun onEventClick() {
        activity.loadInter {
            // The photos property must already be set when the click arrives, because the !! makes
            // a null value throw here.
            activity.GXShareDialog = ShareDialogQB(activity, activity.photos!!.title)
            activity.GXShareDialog!!.showDialog(activity.supportFragmentManager)
            activity.GXShareDialog!!.setOnSelectSaveListener(object : ShareDialogQB.OnSelectSaveListener {
                override fun save(poi: Int, content: String) {
                    when (poi) {
                        0 -> {
                            activity.checkAndRequestPermission(1)
                        }
                        1 -> {
                            activity.checkAndRequestPermission(2)
                        }
                        2 -> {
                            val size = activity.photos!!.paths!!.size
                            // One path uses the single-File overload. Two or more are gathered
                            // into a list first, so three paths give a three-element list.
                            if (size == 1) {
                                QBShareFileScan.openFileByApp(
                                    activity,
                                    File(activity.photos!!.paths!![0])
                                );
                            } else {
                                val files: ArrayList<File> = ArrayList()
                                for (j in activity.photos!!.paths!!.indices) {
                                    files.add(File(activity.photos!!.paths!![j]))
                                }
                                QBShareFileScan.openFileByApp(activity, files);
                            }
                        }
                        3 -> {
                            // Only choice 3 uses content. The other branches ignore it.
                            activity.updateNameDao(content)
                        }

                    }
                }
            })
        }
    }
}
