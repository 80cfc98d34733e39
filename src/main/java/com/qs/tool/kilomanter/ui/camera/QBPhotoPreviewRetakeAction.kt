/*
 * Shows a confirm dialog for retaking a photo; on confirm, it saves the pager's current item as
 * aginIndex and starts QBCameraNewActivity for a result with request code 600.
 */
package com.qs.tool.kilomanter.ui.camera

import android.content.Intent
import androidx.viewpager2.widget.ViewPager2
import com.qs.tool.kilomanter.R
import com.qs.tool.kilomanter.dialog.QBCommonTipDialog

internal class QBPhotoPreviewRetakeAction(private val clickEvent: QBPhotoPreviewRetakeEvent) :
    Function0<Unit> {
    override fun invoke() {
        // Made once and kept on the activity, so later retakes reuse the same dialog.
        if (clickEvent.activity.commonTipDialog == null) clickEvent.activity.commonTipDialog =
            QBCommonTipDialog(
                clickEvent.activity,
                "重拍替换",
                "重拍替换将删除当前图片，确定重拍吗？"
            )
        // Set on every invoke, replacing any earlier confirm listener on the shared dialog.
        clickEvent.activity.commonTipDialog!!.setConfirmListen(object : QBCommonTipDialog.OnClickListen {
            override fun onClickConfrim() {
                // With photos null, aginIndex keeps its earlier value.
                if (clickEvent.activity.photos != null)
                    clickEvent.activity.aginIndex =
                        clickEvent.activity.findViewById<ViewPager2>(R.id.imgs_viewpager).currentItem
                val i = Intent(clickEvent.activity, QBCameraNewActivity::class.java)
                i.putExtra("contentType", clickEvent.activity.contentType)
                    .putExtra("isagin", 1)
                    .putExtra("isSelectorqNumber", 1)
                    .putExtra("cardType", clickEvent.activity.cardType)
                // The result comes back to the activity's onActivityResult under code 600.
                clickEvent.activity.startActivityForResult(i, 600)

            }
        })
        clickEvent.activity.commonTipDialog!!.show()
        clickEvent.activity.commonTipDialog!!.setTitle("重拍替换")
        clickEvent.activity.commonTipDialog!!.setType("重拍替换将删除当前图片，确定重拍吗？")
    }
}
