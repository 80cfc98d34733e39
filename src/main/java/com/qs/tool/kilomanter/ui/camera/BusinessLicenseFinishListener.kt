/*
 * Confirm callback that closes the preview activity held by the given business-license result
 * observer.
 */
package com.qs.tool.kilomanter.ui.camera

import com.qs.tool.kilomanter.dialog.QBIKnowTipDialog

class BusinessLicenseFinishListener(val observer: BusinessLicenseResultObserver) :
      QBIKnowTipDialog.OnClickListen {
      override fun onClickConfrim() {
            observer.activity.finish()
      }
}
