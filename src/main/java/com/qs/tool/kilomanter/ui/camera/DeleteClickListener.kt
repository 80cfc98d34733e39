/*
 * Click handler that hands deletion of the shown photo to loadInter, passing a
 * DeleteCurrentPhotoAction to run.
 */
package com.qs.tool.kilomanter.ui.camera

import android.view.View
import com.qs.tool.kilomanter.ext.loadInter

class DeleteClickListener(val activity: QBPhotoPreviewActivity) : View.OnClickListener {
      override fun onClick(v: View) {
            loadInter(activity, DeleteCurrentPhotoAction(this))
      }
}
