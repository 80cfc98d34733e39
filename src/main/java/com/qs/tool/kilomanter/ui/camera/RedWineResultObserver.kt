/*
 * Reacts to a red wine recognition response posted to a LiveData. A result with hasdetail equal to
 * 1 opens QBPhotoResultActivity with type 0 and that result for request code 777. A result with
 * any other hasdetail shows the activity's tip dialog, whose confirm closes the activity.
 */
package com.qs.tool.kilomanter.ui.camera

import android.content.Intent
import androidx.lifecycle.Observer
import com.qs.tool.kilomanter.bean.RedWineResponse
import com.qs.tool.kilomanter.dialog.QBIKnowTipDialog
import com.qs.tool.kilomanter.util.QBToastUtils

class RedWineResultObserver(val activity: QBPhotoPreviewActivity) :
      Observer<RedWineResponse?> {
      override fun onChanged(response: RedWineResponse?) {
            if (response?.result != null) {
                  response.result?.let {
                        if (it.hasdetail == 1) {
                              activity.startActivityForResult(
                                    Intent(activity, QBPhotoResultActivity::class.java)
                                          .putExtra("typeResult", 0)
                                          .putExtra("redWineResult", it), 777
                              )
                        } else {
                              // The tip dialog is built once and kept on the activity; each
                              // no-detail result only swaps in a new confirm listener.
                              if (activity.duoDIKnowTipDialogXT == null) {
                                    activity.duoDIKnowTipDialogXT = QBIKnowTipDialog(activity)
                              }
                              activity.duoDIKnowTipDialogXT!!.setConfirmListen(
                                    RedWineFinishListener(
                                          this
                                    )
                              )
                              activity.duoDIKnowTipDialogXT!!.show()
                        }
                  }
            } else {
                  // A null response or null result only shows a short toast and keeps the screen
                  // open.
                  QBToastUtils.showShort("无识别结果")
            }
            // The progress dialog is dismissed on every path, including the toast case.
            activity.dialogGX?.dismiss()
      }
}
