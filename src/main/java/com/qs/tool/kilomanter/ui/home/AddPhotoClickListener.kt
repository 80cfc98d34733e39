/*
 * Handles the add-photo click for a QBComplateActivity: inside the block given to loadInter it
 * opens QBCameraNewActivity for a result with request code 600 while fewer than 20 paths exist,
 * otherwise it shows a toast.
 */
package com.qs.tool.kilomanter.ui.home

import android.content.Intent
import com.qs.tool.kilomanter.ext.loadInter
import com.qs.tool.kilomanter.ui.camera.QBCameraNewActivity
import com.qs.tool.kilomanter.util.QBRxUtils
import com.qs.tool.kilomanter.util.QBToastUtils

class AddPhotoClickListener(val activity: QBComplateActivity) : QBRxUtils.OnEvent {
    override fun onEventClick() {
        loadInter(activity){
        // The camera gets the remaining room, so 14 paths give isSelectorqNumber 6.
        if (activity.photos!!.paths!!.size<20){
            activity.startActivityForResult(
                Intent(
                    activity, QBCameraNewActivity::class.java
                ).putExtra("contentType", activity.contentType)
                    .putExtra("isagin", 2)
                    .putExtra("isSelectorqNumber", (20-activity.photos!!.paths!!.size))//照片选中号

                    .putExtra("cardType", activity.cardType), 600
            )
        }else{
            QBToastUtils.showShort("当前已有20张图片，不可继续添加")

        }
    }
    }

}
