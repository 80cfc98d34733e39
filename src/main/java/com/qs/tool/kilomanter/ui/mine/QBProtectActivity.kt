/*
 * Builds a settings screen with a push toggle, the installed version, an update check, links to
 * agreement pages and other screens, and two account-removal flows. Each row's action is passed as
 * the lambda to loadInter with this activity, and a row event id is logged first on most rows. The
 * update check runs as a coroutine kept in updateJob, which onDestroy cancels. Both removal flows
 * end by posting mGoUnlockTask on exitHandler after 3000 ms, which resets stored state and closes
 * every activity.
 */
package com.qs.tool.kilomanter.ui.mine

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.google.gson.Gson
import com.qs.tool.kilomanter.R
import com.qs.tool.kilomanter.apiall.QBApiResult
import com.qs.tool.kilomanter.apiall.QBApiService
import com.qs.tool.kilomanter.apiall.QBRetrofitClient
import com.qs.tool.kilomanter.bean.QBSupUpdateBean
import com.qs.tool.kilomanter.bean.QBSupUpdateInfoBean
import com.qs.tool.kilomanter.bean.QBSupUpdateRequest
import com.qs.tool.kilomanter.config.QBAppConfig
import com.qs.tool.kilomanter.config.QBScanAC
import com.qs.tool.kilomanter.dialog.QBDeleteDialog
import com.qs.tool.kilomanter.dialog.QBDeleteUserDialog
import com.qs.tool.kilomanter.dialog.QBNewVersionDialog
import com.qs.tool.kilomanter.ext.click
import com.qs.tool.kilomanter.ext.loadInter
import com.qs.tool.kilomanter.ui.base.BaseQBActivity
import com.qs.tool.kilomanter.ui.web.QBWebHelper
import com.qs.tool.kilomanter.util.ActivityUtil
import com.qs.tool.kilomanter.util.QBAppSizeUtils
import com.qs.tool.kilomanter.util.QBAppUtils
import com.qs.tool.kilomanter.util.QBChannelUtil
import com.qs.tool.kilomanter.util.QBRxUtils
import com.qs.tool.kilomanter.util.QBScanResultUtils
import com.qs.tool.kilomanter.util.QBStatusBarUtil
import com.qs.tool.kilomanter.util.QBToastUtils
import com.umeng.analytics.MobclickAgent
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.jetbrains.anko.startActivity

class QBProtectActivity : BaseQBActivity() {
    var manufacturer: String? = null
    var unusedFlag: Boolean = false
    private val REQUEST_NOTIFA = 1
    private val REQUEST_BACKRUN = 2
    private val REQUEST_CODE_SET_WALLPAPER = 3
    private val RESULT_ACTION_USAGE_ACCESS_SETTINGS = 4
    private val mHandler = Handler(Looper.getMainLooper())
    /**
     * Created on the first tap of the delete row and then reused; this is the first-step dialog
     * (mode 0), whose agree button opens the second step.
     */
    private var unRegistAccountDialogGX: QBDeleteDialog? = null
    /**
     * Second-step dialog (mode 1), also created once by showUnRegistAccoutTwo and reused on later
     * taps.
     */
    private var unRegistAccountDialogTwoGX: QBDeleteDialog? = null
    /**
     * A new dialog replaces this reference each time a check finds a newer version; the previous
     * dialog is not reused.
     */
    private var mVersionDialogPSGX: QBNewVersionDialog? = null

    private var notificationEnabled = false
    /**
     * Holds only the most recent update-check job; each check overwrites it, so onDestroy cancels
     * that last one.
     */
    private var updateJob: Job? = null
    /**
     * Created on the first tap of the delete-user row and reused afterwards.
     */
    private var GXDeleteUserDialog: QBDeleteUserDialog? = null
    /**
     * Main-thread handler that carries only mGoUnlockTask; the task clears this handler itself
     * when it runs.
     */
    var exitHandler=Handler(Looper.getMainLooper())
    override fun setLayoutId(): Int {
        return R.layout.duod_activity_protect_sup
    }

    override fun initData() {
        // The back arrow just finishes this activity; it does not touch the pending exit task or
        // the update job.
        findViewById<ImageView>(R.id.iv_pro_back).setOnClickListener { finish() }
    }

    /**
     * Applies status-bar padding to the top bar, fills the version label and toggle, then wires
     * every row's tap handler.
     */
    override fun initView(savedInstanceState: Bundle?) {
        QBStatusBarUtil.setPaddingSmart(
            this,
            findViewById<RelativeLayout>(R.id.rl_pro_top)
        )

        val tv_version = findViewById<TextView>(R.id.tv_version)
        // For example, a version name of 1.2.0 is shown as "V 1.2.0".
        tv_version.text = "V " + QBAppUtils.getAppVersionName()
        val iv_check = findViewById<ImageButton>(R.id.iv_check)
        // The toggle opens in the stored push state, so it matches whatever the last tap saved.
        iv_check.isSelected = QBScanAC.getInstance().push
        click(findViewById<ImageButton>(R.id.iv_check)) {
            // The lambda given to loadInter is empty here, so the flip below runs straight away
            // instead of inside the callback as on the other rows.
            loadInter (this){}
            val iv_check = findViewById<ImageButton>(R.id.iv_check)
            // Flips the selection and writes it back to QBScanAC; for example, selected true
            // becomes false and push is stored as false.
            iv_check.isSelected = !iv_check.isSelected
            QBScanAC.getInstance().push = iv_check.isSelected
        }
        QBRxUtils.doubleClick(
            findViewById<RelativeLayout>(R.id.rl_update1),
            object : QBRxUtils.OnEvent {
                override fun onEventClick() {
                    MobclickAgent.onEvent(this@QBProtectActivity, "jcgx")
                    loadInter (this@QBProtectActivity){
                        // The request names the app source, the install channel and the config key
                        // whose value holds the version details.
                        val request = QBSupUpdateRequest()
                        request.setAppSource("qbhz")
                        request.setChannelName(QBChannelUtil.getChannel(this@QBProtectActivity))
                        request.setConfigKey("version_message_info")
                        // The job runs on the main dispatcher in its own scope; onDestroy cancels
                        // it, so no dialog or toast appears after the screen has closed.
                        updateJob = CoroutineScope(Dispatchers.Main).launch {
                            try {
                                // A fresh client is built for every check.
                                val service: QBApiService =
                                    QBRetrofitClient(1).getService()
                                // The cast is unchecked because of generic erasure, so a body of
                                // another type only fails later, as a ClassCastException that the
                                // catch below turns into the failed-check toast.
                                val result: QBApiResult<QBSupUpdateBean?> =
                                    service.getUpdate(request) as QBApiResult<QBSupUpdateBean?>
                                // An empty configValue or a status other than 1 ends in the "up to
                                // date" toast; a non-200 code, null data or any exception, including
                                // a Gson parse error, is told as a failed check.
                                if (result.code == 200 && result.data != null) {
                                    // configValue is a JSON string; it is parsed into
                                    // QBSupUpdateInfoBean a few lines below.
                                    val configValue = (result.data as QBSupUpdateBean).configValue
                                    if (configValue != null && configValue.isNotEmpty()) {
                                        val supUpdateBeans: QBSupUpdateBean =
                                            result.data as QBSupUpdateBean
                                        val status = supUpdateBeans.status
                                        val supUpdateInfoBeans: QBSupUpdateInfoBean? =
                                            Gson().fromJson<QBSupUpdateInfoBean>(
                                                supUpdateBeans.configValue,
                                                QBSupUpdateInfoBean::class.java
                                            )
                                        // Only status 1 goes on to compare versions; any other
                                        // status shows the up-to-date toast.
                                        if (status == 1) {
                                            // With status 1 but no parsed info or no versionId,
                                            // neither a dialog nor a toast appears.
                                            if (supUpdateInfoBeans != null && null != supUpdateInfoBeans.versionId) {
                                                // The dialog appears only when isUpdata returns true
                                                // for the installed version name and the remote
                                                // versionId; otherwise the up-to-date toast is
                                                // shown.
                                                if (QBAppSizeUtils.isUpdata(
                                                        QBAppUtils.getAppVersionName(), supUpdateInfoBeans.versionId!!
                                                    )
                                                ) {
                                                    // versionBody, downloadUrl and mustUpdate are
                                                    // force-unwrapped, so a config without any of them
                                                    // throws, and the catch below turns that into the
                                                    // failed-check toast.
                                                    mVersionDialogPSGX = QBNewVersionDialog(
                                                        this@QBProtectActivity,
                                                        supUpdateInfoBeans.versionId!!,
                                                        supUpdateInfoBeans.versionBody!!,
                                                        supUpdateInfoBeans.downloadUrl!!,
                                                        supUpdateInfoBeans.mustUpdate!!
                                                    )
                                                    // The job runs on the main dispatcher, so the dialog
                                                    // is shown on the UI thread.
                                                    mVersionDialogPSGX!!.show()
                                                }else{
                                                    QBToastUtils.showShort("您已是最新版本")
                                                }
                                            }
                                        }else{
                                            QBToastUtils.showShort("您已是最新版本")
                                        }
                                    }else{
                                        QBToastUtils.showShort("您已是最新版本")
                                    }
                                }else{
                                    QBToastUtils.showShort("检查更新失败，请重试")
                                }
                            } catch (e: Exception) {
                                // A CancellationException from onDestroy is swallowed silently so
                                // no toast appears for a closed screen.
                                if (e !is CancellationException) QBToastUtils.showShort("检查更新失败，请重试")
                            }
                        }
                }}
            })

        QBRxUtils.doubleClick(
            findViewById<RelativeLayout>(R.id.rl_invite1),
            object : QBRxUtils.OnEvent {
                override fun onEventClick() {
                    MobclickAgent.onEvent(this@QBProtectActivity, "xhys")
                    loadInter (this@QBProtectActivity){
                        // Opens the user agreement page by its key and title; the fourth argument
                        // 0 is passed as is.
                        QBWebHelper.showWeb(this@QBProtectActivity, "user_agreement", "用户协议", 0)
                    }
                }
            })

        QBRxUtils.doubleClick(findViewById<RelativeLayout>(R.id.rl_gywm), object : QBRxUtils.OnEvent {
            override fun onEventClick() {
                MobclickAgent.onEvent(this@QBProtectActivity, "gywm")
                loadInter (this@QBProtectActivity){
                    // Opens the about screen through Anko's reified startActivity.
                    this@QBProtectActivity.startActivity<QBAboutUsActivity>()
                }
            }
        })

        QBRxUtils.doubleClick(
            findViewById<RelativeLayout>(R.id.rl_yjfk),
            object : QBRxUtils.OnEvent {
                override fun onEventClick() {
                    MobclickAgent.onEvent(this@QBProtectActivity, "yjfk")
                    loadInter (this@QBProtectActivity){
                        // Opens the feedback screen the same way.
                        this@QBProtectActivity.startActivity<QBFeedbackActivity>()
                    }
                }
            })

        QBRxUtils.doubleClick(findViewById<RelativeLayout>(R.id.rl_ys), object : QBRxUtils.OnEvent {
            override fun onEventClick() {
                MobclickAgent.onEvent(this@QBProtectActivity, "ysxy")
                loadInter (this@QBProtectActivity){
                    // Opens the privacy policy page with the same argument pattern as the user
                    // agreement row.
                    QBWebHelper.showWeb(this@QBProtectActivity, "privacy_agreement", "隐私政策", 0)
                }
            }
        })

        QBRxUtils.doubleClick(
            findViewById<RelativeLayout>(R.id.rl_delete),
            object : QBRxUtils.OnEvent {
                override fun onEventClick() {
                    loadInter (this@QBProtectActivity){
                        if (unRegistAccountDialogGX == null) {
                            unRegistAccountDialogGX =
                                QBDeleteDialog(this@QBProtectActivity, 0)
                        }
                        // The listener is set again on every tap, replacing the one from the
                        // previous tap.
                        unRegistAccountDialogGX!!.setSurekListen(object :
                            QBDeleteDialog.OnClickListen {
                            override fun onClickAgree() {
                                // Agreeing on the first step does not remove anything by itself;
                                // it only opens the second-step dialog.
                                showUnRegistAccoutTwo()
                            }
                        })
                        // Reshowing the cached dialog keeps a single instance per screen.
                        unRegistAccountDialogGX!!.show()
                    }
                }
            })

        QBRxUtils.doubleClick(
            findViewById<RelativeLayout>(R.id.rl_delete_user),
            object : QBRxUtils.OnEvent {
                override fun onEventClick() {
                    loadInter (this@QBProtectActivity){
                        if (GXDeleteUserDialog == null) {
                            GXDeleteUserDialog = QBDeleteUserDialog(this@QBProtectActivity)
                        }
                        // Sure replaces any earlier listener and leads straight to the delayed
                        // exit, with no second confirmation.
                        GXDeleteUserDialog!!.setSureListen(object : QBDeleteUserDialog.OnClickListen {

                            override fun onClickSure() {
                                // The toast text announces three seconds, which matches the 3000
                                // ms delay posted below.
                                Toast.makeText(
                                    this@QBProtectActivity,
                                    "已撤销协议，3s后将自动退出应用", Toast.LENGTH_SHORT
                                ).show()
                                // It is posted on exitHandler, which onDestroy never clears, so the
                                // teardown still runs 3000 ms later even if this screen was closed
                                // in the meantime.
                                exitHandler.postDelayed(mGoUnlockTask, 3000)
                            }
                        })
                        GXDeleteUserDialog!!.show()
                    }
                }
            })


        QBRxUtils.doubleClick(findViewById<RelativeLayout>(R.id.rl_sdk), object : QBRxUtils.OnEvent {
            override fun onEventClick() {
                loadInter (this@QBProtectActivity){
                    // The fourth argument is left out here, unlike the agreement rows above.
                    QBWebHelper.showWeb(this@QBProtectActivity, "sdk_list_agreement", "第三方SDK列表")
                }
            }
        })
        QBRxUtils.doubleClick(
            findViewById<RelativeLayout>(R.id.rl_detailed),
            object : QBRxUtils.OnEvent {
                override fun onEventClick() {
                    loadInter (this@QBProtectActivity){
                        // Opens the page listing the personal data the app collects, by its key
                        // and title.
                        QBWebHelper.showWeb(
                            this@QBProtectActivity, "detailed_list_agreement", "收集个人信息明示清单"
                        )
                    }
                }
            })
    }

    override fun onDestroy() {
        // The base class is destroyed first; the handler and job are cleaned up afterwards.
        super.onDestroy()
        // This clears only mHandler; anything queued on exitHandler survives the destroy.
        mHandler.removeCallbacksAndMessages(null)
        // Cancelling raises a CancellationException inside the job, which its catch block filters
        // out.
        updateJob?.cancel()
    }

    /**
     * Second step of account removal; agreeing here schedules the same exit task as the
     * delete-user row.
     */
    fun showUnRegistAccoutTwo() {
        if (unRegistAccountDialogTwoGX == null) {
            unRegistAccountDialogTwoGX =
                QBDeleteDialog(this@QBProtectActivity, 1)
        }
        unRegistAccountDialogTwoGX!!.setSurekListen(object : QBDeleteDialog.OnClickListen {


            override fun onClickAgree() {
                Toast.makeText(
                    this@QBProtectActivity, "已注销，3s后将自动退出应用", Toast.LENGTH_SHORT
                ).show()
                // If both flows post the task within 3 s, two copies are queued; the first one to
                // run removes the other.
                exitHandler.postDelayed(mGoUnlockTask, 3000)
            }
        })
        unRegistAccountDialogTwoGX!!.show()
    }

    // Revokes the agreement, clears local data and closes every activity.
    private val mGoUnlockTask = object : Runnable {
        // Runs on the main thread 3000 ms after either removal flow confirms, in the order below.
        override fun run() {
            // Clearing pending messages first means a second queued copy of this task never runs,
            // so the teardown happens only once.
            exitHandler.removeCallbacksAndMessages(null)
            // Stores the agreement as not accepted.
            QBAppConfig.saveAgreement(false)
            // Turns off the push flag, so the toggle opens unselected next time.
            QBScanAC.getInstance().push = false
            // Clears the stored scan history.
            QBScanResultUtils.clearHistory()
            // Pops every activity, including this one, which ends the app's visible screens.
            ActivityUtil.getInstance().popAllActivity()

        }
    }
}
