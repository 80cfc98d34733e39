/*
 * Confirm callback that closes the activity held by the red wine result observer.
 */
package com.qs.tool.kilomanter.ui.camera

import com.qs.tool.kilomanter.dialog.QBIKnowTipDialog

class RedWineFinishListener(val observer: RedWineResultObserver) :
            QBIKnowTipDialog.OnClickListen {
      override fun onClickConfrim() {
            observer.activity.finish()
      }
}
