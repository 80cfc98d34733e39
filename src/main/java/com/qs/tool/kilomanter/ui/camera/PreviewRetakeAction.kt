/*
 * Asks the user to confirm a retake and, on confirm, opens QBCameraNewActivity to take a
 * replacement photo. The confirmation dialog lives on the activity and is reused across
 * invocations. The confirm listener stores the current ViewPager page in aginIndex and then starts
 * the camera with request code 600.
 */
package com.qs.tool.kilomanter.ui.camera

import android.content.Intent
import androidx.viewpager2.widget.ViewPager2
import com.qs.tool.kilomanter.R
import com.qs.tool.kilomanter.dialog.QBCommonTipDialog

class PreviewRetakeAction(val click: PreviewRetakeClick): () -> Unit {
    override fun invoke() {
        if (click.activity.commonTipDialog == null) {
            click.activity.commonTipDialog =
                QBCommonTipDialog(click.activity, "重拍替换", "重拍替换将删除当前图片，确定重拍吗？")
        }
        // The confirm listener is set again on every invocation, replacing the previous one.
        click.activity.commonTipDialog!!.setConfirmListen(object : QBCommonTipDialog.OnClickListen {
            override fun onClickConfrim() {
                // The page index is only recorded when photos exist; otherwise aginIndex keeps its
                // prior value.
                if (click.activity.photos != null) {
                    click.activity.aginIndex =
                        click.activity.findViewById<ViewPager2>(R.id.imgs_viewpager).currentItem
                }
                val intent = Intent(click.activity, QBCameraNewActivity::class.java)
                intent.putExtra("contentType", click.activity.contentType).putExtra("isagin", 1)
                    .putExtra("isSelectorqNumber", 1).putExtra("cardType", click.activity.cardType)
                click.activity.startActivityForResult(
                    intent, 600
                )
            }
        })
        // Title and type are set after show() on every call, so a reused dialog displays the same
        // text.
        click.activity.commonTipDialog!!.show()
        click.activity.commonTipDialog!!.setTitle("重拍替换")
        click.activity.commonTipDialog!!.type = "重拍替换将删除当前图片，确定重拍吗？"
    }
}
