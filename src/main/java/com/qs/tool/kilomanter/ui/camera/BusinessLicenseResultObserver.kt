/*
 * Reacts to a business-license recognition result posted to a LiveData. When the response carries
 * words_result, it opens QBPhotoResultActivity with type 1 and that result for request code 777.
 * Otherwise it shows the activity's tip dialog, whose confirm closes the activity. In both cases
 * the activity's progress dialog is dismissed afterwards.
 */
package com.qs.tool.kilomanter.ui.camera

import android.content.Intent
import androidx.lifecycle.Observer
import com.qs.tool.kilomanter.bean.BusinessLicenseResponse
import com.qs.tool.kilomanter.dialog.QBIKnowTipDialog

class BusinessLicenseResultObserver(val activity: QBPhotoPreviewActivity) :
      Observer<BusinessLicenseResponse?> {
      override fun onChanged(licenseBean: BusinessLicenseResponse?) {
            if (licenseBean?.words_result != null) {
                  activity.startActivityForResult(
                        Intent(activity, QBPhotoResultActivity::class.java)
                              .putExtra("typeResult", 1)
                              .putExtra("businessLicenseResult", licenseBean.words_result), 777
                  )
            } else {
                  // The tip dialog is built once and kept on the activity; each failed result only
                  // swaps in a new confirm listener.
                  if (activity.duoDIKnowTipDialogXT == null) {
                        activity.duoDIKnowTipDialogXT = QBIKnowTipDialog(activity)
                  }
                  activity.duoDIKnowTipDialogXT!!.setConfirmListen(
                        BusinessLicenseFinishListener(
                              this
                        )
                  )
                  activity.duoDIKnowTipDialogXT!!.show()
            }
            activity.dialogGX?.dismiss()
      }
}
