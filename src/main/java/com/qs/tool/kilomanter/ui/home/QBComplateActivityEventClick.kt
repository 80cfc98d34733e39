package com.qs.tool.kilomanter.ui.home

import com.qs.tool.kilomanter.dialog.ShareDialogQB
import com.qs.tool.kilomanter.ext.loadInter
import com.qs.tool.kilomanter.ui.zmscan.QBShareFileScan
import com.qs.tool.kilomanter.util.QBRxUtils
import java.io.File

/**
 * Click handler for the completion screen, meant to be passed to QBRxUtils as an OnEvent; all
 * state is read from and written back to the given activity.
 */
class QBComplateActivityEventClick(private val qbActiviy: QBComplateActivity) : QBRxUtils.OnEvent {

    override fun onEventClick() {
        qbActiviy.loadInter {
            // The dialog is stored on the activity so it can be reached after this callback
            // returns; photos must be set before a click or this throws.
            qbActiviy.GXShareDialog = ShareDialogQB(qbActiviy, qbActiviy.photos!!.title)
            qbActiviy.GXShareDialog!!.showDialog(qbActiviy.supportFragmentManager)
            qbActiviy.GXShareDialog!!.setOnSelectSaveListener(object : ShareDialogQB.OnSelectSaveListener {
                override fun save(poi: Int, content: String) {
                    when (poi) {
                        0 -> {
                            qbActiviy.checkAndRequestPermission2(1)
                        }
                        1 -> {
                            qbActiviy.checkAndRequestPermission2(2)
                        }
                        2 -> {
                            // With exactly one path the single-file overload is used; an empty
                            // list falls to the multi-file branch with no files.
                            val size = qbActiviy.photos!!.paths!!.size
                            if (size == 1) {
                                QBShareFileScan.openFileByApp(
                                    qbActiviy,
                                    File(qbActiviy.photos!!.paths!![0])
                                );
                            } else {
                                val listString: ArrayList<File> = ArrayList()
                                for (j in qbActiviy.photos!!.paths!!.indices) {
                                    listString.add(File(qbActiviy.photos!!.paths!![j]))
                                }
                                QBShareFileScan.openFileByApp(qbActiviy, listString);
                            }
                        }
                        // Option 3 carries the new name in content; the other options ignore it.
                        3 -> {
                            qbActiviy.updateNameDao(content)
                        }

                    }
                }
            })
        }
    }
}
