/*
 * Handles the preview click by opening QBPhotoPreviewActivity for a result with request code 1008,
 * passing the activity's photos, contentType and cardType with isEdit set to true, all inside the
 * block given to loadInter.
 */
package com.qs.tool.kilomanter.ui.home

import android.content.Intent
import com.qs.tool.kilomanter.ext.loadInter
import com.qs.tool.kilomanter.ui.camera.QBPhotoPreviewActivity
import com.qs.tool.kilomanter.util.QBRxUtils

class PreviewClickListener(val activity: QBComplateActivity) : QBRxUtils.OnEvent {
    override fun onEventClick() {
        loadInter(activity){
        activity.startActivityForResult(
            Intent(activity, QBPhotoPreviewActivity::class.java)
                .putExtra("photos", activity.photos)
                .putExtra("contentType", activity.contentType)
                .putExtra("cardType", activity.cardType)
                .putExtra("isEdit", true)
            , 1008
        )
    }
    }

}
