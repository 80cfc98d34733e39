/*
 * Handles the retake button by passing a new PreviewRetakeAction to the activity's loadInter.
 */
package com.qs.tool.kilomanter.ui.camera

import android.view.View
import com.qs.tool.kilomanter.ext.loadInter

class PreviewRetakeClick(val activity: QBPhotoPreviewActivity): View.OnClickListener {
    override fun onClick(v: View?) {
        activity.loadInter(PreviewRetakeAction(this))
    }
}
