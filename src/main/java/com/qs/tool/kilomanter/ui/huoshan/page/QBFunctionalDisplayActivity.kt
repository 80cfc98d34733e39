/*
 * Shows an intro screen for one photo feature, chosen by the integer contentType extra. For codes
 * 11 to 18, initView sets the title, the message and a looping animation. Any other code leaves
 * the layout's own content. The "use" button runs checkAndRequestPermission. On the first call
 * ever it asks for both storage permissions, and after that it only checks them. When storage is
 * granted, toEditType opens the picture picker with the same contentType and closes this screen.
 * When it is refused, a tip dialog offers the system settings instead. The animation is paused,
 * replayed and cancelled along with the activity lifecycle.
 */
package com.qs.tool.kilomanter.ui.huoshan.page

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import com.qs.tool.kilomanter.R
import com.qs.tool.kilomanter.ext.loadFull
import com.qs.tool.kilomanter.ui.base.BaseQBActivity
import com.qs.tool.kilomanter.ui.huoshan.QBPermissionsTipDialog
import com.qs.tool.kilomanter.ui.huoshan.camera.QBSelectPictureBaseVMActivity
import com.qs.tool.kilomanter.util.QBMmkvUtil
import com.qs.tool.kilomanter.util.QBPermissionUtil
import com.qs.tool.kilomanter.util.QBRxUtils
import com.qs.tool.kilomanter.util.QBStatusBarUtil
import com.tbruyelle.rxpermissions2.Permission
import com.tbruyelle.rxpermissions2.RxPermissions
import io.reactivex.functions.Consumer

class QBFunctionalDisplayActivity : BaseQBActivity(){

    /**
     * Replaced by a newly built dialog on each showPermissionDialog call.
     */
    private var wmPermissionsDialog: QBPermissionsTipDialog? = null
    // 默认显示的内容
    private var intentType = 1

    override fun setLayoutId(): Int {
        return R.layout.activity_functional_display
    }

    override fun initData() {


    }

    override fun initView(savedInstanceState: Bundle?) {

        QBStatusBarUtil.setPaddingSmart(this, findViewById(R.id.ll_functional_display_all))

        //获取传递的数据
        val intent = getIntent()
        // When intent is null, nothing in this block runs. That includes the click handlers on the
        // back and use buttons, since they are registered inside it.
        if (intent != null) {
            // A missing extra yields 1, which matches no branch below. In that case the layout
            // keeps its own texts and animation.
            intentType = intent.getIntExtra("contentType", 1)

            when (intentType) {
                11 -> {
                    findViewById<TextView>(R.id.functional_display_title).text = "漫画脸"
                    findViewById<TextView>(R.id.functional_display_message).text = "一键生成专属你的漫画神颜"
                    // Each branch pairs a folder's images subfolder with that same folder's
                    // data.json, so the animation's frames resolve next to its JSON.
                    findViewById<LottieAnimationView>(R.id.lottie_functional_display).setImageAssetsFolder("display_mhl/images")
                    findViewById<LottieAnimationView>(R.id.lottie_functional_display).setAnimation("display_mhl/data.json")
                    findViewById<LottieAnimationView>(R.id.lottie_functional_display).playAnimation()//开始动画
                }

                12 -> {
                    findViewById<TextView>(R.id.functional_display_title).text = "老照片修复"
                    findViewById<TextView>(R.id.functional_display_message).text = "无损修复高清画质，还原你记忆中的色彩"
                    findViewById<LottieAnimationView>(R.id.lottie_functional_display).setImageAssetsFolder("display_lzp/images")
                    findViewById<LottieAnimationView>(R.id.lottie_functional_display).setAnimation("display_lzp/data.json")
                    findViewById<LottieAnimationView>(R.id.lottie_functional_display).playAnimation()//开始动画
                }

                13 -> {
                    findViewById<TextView>(R.id.functional_display_title).text = "智能变美"
                    findViewById<TextView>(R.id.functional_display_message).text = "智能匹配美颜数值，质感人像一键get"
                    findViewById<LottieAnimationView>(R.id.lottie_functional_display).setImageAssetsFolder("display_znbm/images")
                    findViewById<LottieAnimationView>(R.id.lottie_functional_display).setAnimation("display_znbm/data.json")
                    findViewById<LottieAnimationView>(R.id.lottie_functional_display).playAnimation()//开始动画
                }

                14 -> {
                    findViewById<TextView>(R.id.functional_display_title).text = "人像年龄变换"
                    findViewById<TextView>(R.id.functional_display_message).text = "时光穿梭机，搭乘AI算法遇见不同时期的你"
                    findViewById<LottieAnimationView>(R.id.lottie_functional_display).setImageAssetsFolder("display_nlbh/images")
                    findViewById<LottieAnimationView>(R.id.lottie_functional_display).setAnimation("display_nlbh/data.json")
                    findViewById<LottieAnimationView>(R.id.lottie_functional_display).playAnimation()//开始动画
                }

                15 -> {
                    findViewById<TextView>(R.id.functional_display_title).text = "活照片"
                    findViewById<TextView>(R.id.functional_display_message).text = "智能图片插帧功能，让你的图片“动”起来"
                    findViewById<LottieAnimationView>(R.id.lottie_functional_display).setImageAssetsFolder("display_hzp/images")
                    findViewById<LottieAnimationView>(R.id.lottie_functional_display).setAnimation("display_hzp/data.json")
                    findViewById<LottieAnimationView>(R.id.lottie_functional_display).playAnimation()//开始动画
                }

                16 -> {
                    findViewById<TextView>(R.id.functional_display_title).text = "人像抠图"
                    findViewById<TextView>(R.id.functional_display_message).text = "智能抠图，发丝级细节处理"
                    findViewById<LottieAnimationView>(R.id.lottie_functional_display).setImageAssetsFolder("display_rxkt/images")
                    findViewById<LottieAnimationView>(R.id.lottie_functional_display).setAnimation("display_rxkt/data.json")
                    findViewById<LottieAnimationView>(R.id.lottie_functional_display).playAnimation()//开始动画
                }

                17 -> {
                    findViewById<TextView>(R.id.functional_display_title).text = "人像融合"
                    findViewById<TextView>(R.id.functional_display_message).text = "趣味玩法 秒变人脸"
                    findViewById<LottieAnimationView>(R.id.lottie_functional_display).setImageAssetsFolder("display_rxrh/images")
                    findViewById<LottieAnimationView>(R.id.lottie_functional_display).setAnimation("display_rxrh/data.json")
                    findViewById<LottieAnimationView>(R.id.lottie_functional_display).playAnimation()//开始动画
                }

                18 -> {
                    findViewById<TextView>(R.id.functional_display_title).text = "百变发型"
                    findViewById<TextView>(R.id.functional_display_message).text = "百变造型，超多发型随心换！"
                    findViewById<LottieAnimationView>(R.id.lottie_functional_display).setImageAssetsFolder("display_bbfx/images")
                    findViewById<LottieAnimationView>(R.id.lottie_functional_display).setAnimation("display_bbfx/data.json")
                    findViewById<LottieAnimationView>(R.id.lottie_functional_display).playAnimation()//开始动画
                }
                else -> {
                }

            }

            //返回
            QBRxUtils.doubleClick(findViewById(R.id.functional_display_back), object : QBRxUtils.OnEvent {
                override fun onEventClick() {
                    finish()
                }
            })

            QBRxUtils.doubleClick(findViewById(R.id.tv_functional_display_immediate_use), object : QBRxUtils.OnEvent {
                override fun onEventClick() {
                    // Starting the feature is gated on storage access, and the decision is made in
                    // checkAndRequestPermission.
                    checkAndRequestPermission()
                }
            })
        }

    }


    @SuppressLint("CheckResult")
    private fun checkAndRequestPermission() {
        // 判断前是否第一次请求过权限
        val firstReqPer = QBMmkvUtil.getBoolean("isHomeFragmentReqPer")
        // The flag is written before the request is made. Any later call then takes the else
        // branch, even if this request is dismissed. That branch only checks the current grant
        // with isGran, and it never prompts again.
        if (!firstReqPer) { // false
            // 储存请求过权限的标志
            QBMmkvUtil.set("isHomeFragmentReqPer", true)
            // 发起权限申请
            /**
             * 权限（Manifest.permission.WRITE_EXTERNAL_STORAGE）、（Manifest.permission.READ_EXTERNAL_STORAGE）必须设置
             */
            val rxPermissions = RxPermissions(this)
            // requestEachCombined merges both permissions into one Permission. Its granted value
            // is true only when both are granted. Its shouldShowRequestPermissionRationale value
            // is true when a denied one may still be asked again.
            rxPermissions
                .requestEachCombined(*storagePermissions)
                .subscribe(object : Consumer<Permission> {
                    override fun accept(permission: Permission) {
                        // Both kinds of denial show the same tip dialog. The branches differ only
                        // in their comments.
                        if (permission.granted) {
                            toEditType()
                        } else if (permission.shouldShowRequestPermissionRationale) {
                            //只是拒绝
                            showPermissionDialog()

                        } else {
                            //拒绝 + 不再提醒
                            showPermissionDialog()
                        }
                    }
                })
        } else {
            // 已经请求过申请权限
            // 判断是否授权
            if (QBPermissionUtil.isGran(storagePermissions, this)) {
                // 已经授权
                toEditType()
            } else {
                // 没有授权
                showPermissionDialog()
            }

        }
    }

    private fun showPermissionDialog() {
        wmPermissionsDialog = QBPermissionsTipDialog(this, 2)
        // Confirming only opens the settings screen. Nothing in this activity rechecks the grant
        // on return, so the user must tap the use button again.
        wmPermissionsDialog!!.setOnSelectButtonListener(object : QBPermissionsTipDialog.OnSelectQuitListener {
            override fun sure() {
                QBPermissionUtil.GoToSetting(this@QBFunctionalDisplayActivity)
            }
        })
        if (wmPermissionsDialog != null) {
            wmPermissionsDialog!!.show()
        }
    }

    private fun toEditType() {
        // Navigation sits inside the block given to loadFull, so it happens only when loadFull
        // invokes that block.
        loadFull(this@QBFunctionalDisplayActivity) {
            val intent = Intent(this, QBSelectPictureBaseVMActivity::class.java)
            // The picker gets the same contentType code, and isCameraToGallery is set to false.
            intent.putExtra("contentType", intentType)
            intent.putExtra("isCameraToGallery", false)
            startActivity(intent)
            // Finishing here means that backing out of the picker does not return to this intro
            // screen.
            finish()
        }

    }


    override fun onDestroy() {
        super.onDestroy()
        // Cancels the animation so it does not keep running while the activity is torn down.
        findViewById<LottieAnimationView>(R.id.lottie_functional_display).cancelAnimation()
    }

    override fun onPause() {
        super.onPause()
        // Paired with onRestart. A pause that is not followed by a stop leaves the animation
        // paused, because nothing in onResume resumes it.
        findViewById<LottieAnimationView>(R.id.lottie_functional_display).pauseAnimation()
    }

    override fun onRestart() {
        super.onRestart()
        // Runs only after the activity was stopped. playAnimation starts from the beginning rather
        // than from the frame where it was paused.
        findViewById<LottieAnimationView>(R.id.lottie_functional_display).playAnimation()
    }

    /**
     * Declared after the methods but initialized during construction, before initView runs. It is
     * therefore ready when checkAndRequestPermission spreads it into the request and passes it to
     * isGran.
     */
    val storagePermissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE)
}
