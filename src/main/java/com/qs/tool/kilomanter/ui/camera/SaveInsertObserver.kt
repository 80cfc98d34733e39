/*
 * Finishes the save flow started by IdentifyTextSelectListener once the view model's status
 * reports the save_insert tag. It dismisses the progress dialog, sets the isrefresh flag, sets a
 * result that depends on the listener's currentType, and closes the activity.
 */
package com.qs.tool.kilomanter.ui.camera

import android.content.Intent
import androidx.lifecycle.Observer
import com.qs.tool.kilomanter.util.QBMmkvUtil

class SaveInsertObserver(val listener: IdentifyTextSelectListener) : Observer<String?> {
      /**
       * currentType and activity are copied from the listener when the observer is built.
       */
      private val currentType = listener.currentType
      private val activity = listener.activity

      override fun onChanged(value: String?) {
            // Any other status value, including null, leaves the screen untouched.
            if (value == "save_insert") {
                  activity.dialogGX?.dismiss()
                  QBMmkvUtil.set("isrefresh", true)
                  val intent = Intent()
                  // Types other than 2 and 5 finish without calling setResult.
                  when (currentType) {
                        // Type 2 returns code 999 with no extras. Type 5 also returns the photo
                        // list, preferring markedPhotos when it is present. Every type closes the
                        // screen.
                        2 -> activity.setResult(999, intent)
                        5 -> {
                              if (activity.markedPhotos != null) {
                                    intent.putExtra("photos", activity.markedPhotos)
                              } else {
                                    intent.putExtra("photos", activity.photos)
                              }
                              activity.setResult(999, intent)
                        }
                  }
                  activity.finish()
            }
      }
}
