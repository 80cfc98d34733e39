/*
 * Runs the home screen, where initView attaches QBRxUtils.doubleClick handlers to its entries.
 * Each entry either opens QBCameraNewActivity with a contentType code, opens
 * QBFunctionalDisplayActivity through showPopup, or runs the storage-permission flow and then
 * opens QBChoosePictureBaseActivity. Camera, picture and settings launches are handed as blocks to
 * loadInter. A flag stored through QBMmkvUtil remembers that the system permission prompt was
 * already shown. A result with request 700 and result 701 is forwarded to QBTensileActivity.
 */
package com.qs.tool.kilomanter.ui.home

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.os.Parcelable
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.qs.tool.kilomanter.R
import com.qs.tool.kilomanter.dao.Photo
import com.qs.tool.kilomanter.dialog.QBUseSpecialEffectDialog
import com.qs.tool.kilomanter.ext.loadInter
import com.qs.tool.kilomanter.ui.base.BaseQBFragment
import com.qs.tool.kilomanter.ui.camera.QBCameraNewActivity
import com.qs.tool.kilomanter.ui.camera.QBChoosePictureBaseActivity
import com.qs.tool.kilomanter.ui.huoshan.QBPermissionsTipDialog
import com.qs.tool.kilomanter.ui.huoshan.page.QBFunctionalDisplayActivity
import com.qs.tool.kilomanter.ui.mine.QBProtectActivity
import com.qs.tool.kilomanter.util.QBMmkvUtil
import com.qs.tool.kilomanter.util.QBPermissionUtil
import com.qs.tool.kilomanter.util.QBRxUtils
import com.qs.tool.kilomanter.util.QBStatusBarUtil
import com.tbruyelle.rxpermissions2.RxPermissions
import com.umeng.analytics.MobclickAgent
import org.jetbrains.anko.startActivity

class QBHomeFragment : BaseQBFragment() {


    override fun setLayoutResId() = R.layout.duod_fragment_home_sup

    override fun initData() {

    }

    @SuppressLint("CheckResult")
    private fun checkAndRequestPermission(type: Int) {
        // The flag is written before the request is made. So only the first tap ever shows the
        // system prompt, even if that prompt is dismissed, and every later tap takes the else
        // branch.
        if (!QBMmkvUtil.getBoolean("isHomeFragmentReqPer")) {
            QBMmkvUtil.set("isHomeFragmentReqPer", true)
            val permissionRequester = RxPermissions(this)
            // requestEachCombined emits once for all of storagePermissions, so the follow-up (editor or tip dialog)
            // runs once.
            permissionRequester.requestEachCombined(*storagePermissions).subscribe { permission ->
                if (permission.granted) {
                    toEditType()
                } else if (permission.shouldShowRequestPermissionRationale) {
                    showPermissionDialog()
                } else {
                    showPermissionDialog()
                }
            }
        } else {
            // Later taps never prompt again. If either storage permission is still missing, the
            // tip dialog is shown instead, and it leads to the app's settings.
            if (QBPermissionUtil.isGran(storagePermissions, requireActivity()))
                toEditType()
            else
                showPermissionDialog()
        }
    }

    /**
     * A new dialog is built on each call and replaces any earlier one held in wmPermissionsDialog.
     * Confirming it opens system settings through QBPermissionUtil.GoToSetting.
     */
    private fun showPermissionDialog() {
        wmPermissionsDialog = QBPermissionsTipDialog(requireActivity(), 2)
        wmPermissionsDialog!!.setOnSelectButtonListener(object :
            QBPermissionsTipDialog.OnSelectQuitListener {
            override fun sure() {
                QBPermissionUtil.GoToSetting(requireActivity());
            }
        })
        wmPermissionsDialog!!.show()
    }

    private var wmPermissionsDialog: QBPermissionsTipDialog? = null

    /**
     * The type value reaches QBCameraNewActivity as the contentType extra, for example 4, 3, 7 or
     * 9 from the entries bound in initView.
     */
    private fun toCamera(type: Int) {
        requireActivity().loadInter {
            startActivity(
                Intent(requireContext(), QBCameraNewActivity::class.java).apply {
                    putExtra("contentType", type)
                }
            )
        }
    }

    /**
     * Only type is used; the call always forwards to toFunctionalDisplayActivity.
     */
    private fun toComin(type: Int, isCamera: Boolean, cameraType: Int = 0) {
        toFunctionalDisplayActivity(type)
    }

    private var wmUseSpecialEffectDialog: QBUseSpecialEffectDialog? = null


    override fun initView() {
        // Applies a margin to the top bar through QBStatusBarUtil so it sits clear of the status
        // bar.
        QBStatusBarUtil.setMargin(
            requireActivity(),
            requireView().findViewById<RelativeLayout>(R.id.ll_home_top)
        )

        QBRxUtils.doubleClick(requireView().findViewById<ImageView>(R.id.iv_mine), object : QBRxUtils.OnEvent {
            override fun onEventClick() {
                // Sends the cssmw_setting analytics event before the settings screen is opened.
                MobclickAgent.onEvent(requireActivity(), "cssmw_setting")
                requireActivity().loadInter {
                    requireActivity().startActivity<QBProtectActivity>()
                }
            }
        })
        QBRxUtils.doubleClick(requireView().findViewById<TextView>(R.id.tv_yyzzhy), object : QBRxUtils.OnEvent {
            override fun onEventClick() {
                toCamera(4)
            }
        })
        QBRxUtils.doubleClick(requireView().findViewById<TextView>(R.id.tv_hjsb), object : QBRxUtils.OnEvent {
            override fun onEventClick() {
                toCamera(3)
            }
        })
        QBRxUtils.doubleClick(requireView().findViewById<TextView>(R.id.ll_clsb), object : QBRxUtils.OnEvent {
            override fun onEventClick() {
                toCamera(7)
            }
        })
        QBRxUtils.doubleClick(requireView().findViewById<TextView>(R.id.tv_clhgzjc), object : QBRxUtils.OnEvent {
            override fun onEventClick() {
                toCamera(9)
            }
        })
        // These three entries store their code in pos before calling showPopup. A tap on the third
        // one, for example, leaves pos at 16 and opens QBFunctionalDisplayActivity with
        // contentType 16.
        QBRxUtils.doubleClick(requireView().findViewById<TextView>(R.id.ll_home_rxmh), object : QBRxUtils.OnEvent {
            override fun onEventClick() {
                pos = 11
                showPopup(pos)
            }
        })
        QBRxUtils.doubleClick(requireView().findViewById<TextView>(R.id.tv_home_bbfx), object : QBRxUtils.OnEvent {
            override fun onEventClick() {
                pos = 18
                showPopup(pos)
            }
        })
        QBRxUtils.doubleClick(requireView().findViewById<TextView>(R.id.tv_home_rxkt), object : QBRxUtils.OnEvent {
            override fun onEventClick() {
                pos = 16
                showPopup(pos)
            }
        })
        // This is the only entry that goes through checkAndRequestPermission. The 10 passed in
        // does not change which screen opens.
        QBRxUtils.doubleClick(requireView().findViewById<LinearLayout>(R.id.ll_home_pct), object : QBRxUtils.OnEvent {
            override fun onEventClick() {
                checkAndRequestPermission(10)
            }
        })
    }

    /**
     * Set by the popup entries to the last code they passed to showPopup. It starts at 1 until one
     * of them is tapped.
     */
    var pos: Int = 1

    /**
     * Both the first-time request and the later isGran check use this array, so a permission must
     * be added here to be covered by both paths.
     */
    val storagePermissions = arrayOf<String>(
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE
    )

    private fun toFunctionalDisplayActivity(position: Int) {
        startActivity(Intent(requireActivity(), QBFunctionalDisplayActivity::class.java).apply {
            putExtra("contentType", position)
        })
    }

    fun showPopup(type: Int) {
        // Every code falls into the else branch, so each type ends up in
        // QBFunctionalDisplayActivity.
        when (type) {
            else -> {
                toComin(type, false)
            }
        }
    }


    /**
     * Reached only after the storage permissions are granted, either by the system prompt or by
     * the later isGran check.
     */
    private fun toEditType() {
        requireActivity().loadInter {
            startActivity(Intent(requireActivity(), QBChoosePictureBaseActivity::class.java))
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            // A result of 701 for request 700 carries a Photo under "photos", which is passed on
            // unchanged to QBTensileActivity. Other result codes, and a null data, do nothing. If
            // data is present but has no such extra, the cast to Photo throws.
            700 -> {
                when (resultCode) {
                    701 -> {
                        data?.let {
                            val photos =
                                it.getParcelableExtra<Parcelable>("photos") as Photo
                            startActivity(
                                Intent(
                                    requireActivity(),
                                    QBTensileActivity::class.java
                                ).putExtra(
                                    "photos", photos
                                )
                            )
                        }

                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()

    }
}
