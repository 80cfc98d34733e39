/*
 * Walks the settings screen, QBProtectActivity, as a user would. It covers the update check
 * against an update.json written into StandInServer.dataDir, the push switch, the privacy page,
 * the about page, feedback that lands in StandInServer.feedback, and deregistration. The screen is
 * built lazily, so a test that calls StandIns.start() first has the server running before the
 * activity is created. Taps here are plain performClick calls with no looper idling; tests advance
 * the looper themselves where timing matters.
 */
package com.qs.tool.kilomanter.ui.mine

import android.content.Context
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import com.qs.tool.kilomanter.R
import com.qs.tool.kilomanter.StandIns
import com.qs.tool.kilomanter.config.QBAppConfig
import com.qs.tool.kilomanter.config.QBScanAC
import com.qs.tool.kilomanter.util.QBSharedPreUtils
import com.qs.tool.kilomanter.ui.web.QBWebActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.StandInServer
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * The screen is built on first access, not at construction, so test setup such as
     * StandIns.start() runs before the activity exists.
     */
    private val settings by lazy { Robolectric.buildActivity(QBProtectActivity::class.java).setup().get() }

    private fun tap(id: Int) = settings.findViewById<View>(id).performClick()

    /**
     * This always acts on the newest dialog, so a second confirmation reaches the dialog that the
     * first one opened.
     */
    private fun confirmLatestDialog() = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_dialog_confirm).performClick()

    /** The update check against the stand-in's version: only a newer one opens the new-version dialog. */
    @Test
    fun updateCheckOffersOnlyANewerVersion() {
        StandIns.start()
        val file = File(StandInServer.dataDir, "update.json")
        try {
            // The app's version is V1.0.0, as the about screen shows later. So 0.9.0 (older) and
            // 1.0.0 (equal) both give the up-to-date toast, and only 1.1.0 opens the dialog.
            for ((version, offered) in listOf("0.9.0" to false, "1.0.0" to false, "1.1.0" to true)) {
                file.writeText("""{"version_message_info":{"versionId":"$version","versionBody":"新","downloadUrl":"http://127.0.0.1/a.apk","mustUpdate":false}}""")
                // The toast is reset so that the previous round's toast cannot satisfy the wait
                // below.
                ShadowToast.reset()
                // Two seconds of looper time run any pending work and space this tap from the
                // previous round's.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
                // The wait compares dialogs by identity, so only a newly shown dialog counts.
                val before = ShadowDialog.getLatestDialog()
                tap(R.id.rl_update1)
                StandIns.await { ShadowToast.getLatestToast() != null || ShadowDialog.getLatestDialog() !== before }
                if (offered) {
                    assertEquals("发现新版本 V1.1.0", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_dialog_title).text)
                } else {
                    assertEquals("您已是最新版本", ShadowToast.getTextOfLatestToast())
                }
            }
        } finally {
            // The file is deleted even when an assertion fails, so no other test reads it.
            file.delete()
        }
    }

    /** Version, the push switch, an agreement page, about and feedback, as a user goes through them. */
    @Test
    fun settingsShowTheirPagesAndSendFeedback() {
        // base is the address StandIns.start() returns; the privacy page URL is built from it.
        val base = StandIns.start()
        assertTrue(settings.findViewById<TextView>(R.id.tv_version).text.startsWith("V"))
        val push = QBScanAC.getInstance().push
        tap(R.id.iv_check)
        // One tap flips both the stored push flag and the switch's selected state.
        assertEquals(!push, QBScanAC.getInstance().push)
        assertEquals(!push, settings.findViewById<ImageButton>(R.id.iv_check).isSelected)

        tap(R.id.rl_ys)
        // The intent the settings screen started is fed to a newly built QBWebActivity to check
        // what it loads.
        val web = Robolectric.buildActivity(QBWebActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()
        assertEquals("隐私政策", web.findViewById<TextView>(R.id.tv_title).text)
        assertEquals("$base/app/agreement/privacy_agreement", shadowOf(web.findViewById<WebView>(R.id.web_view)).lastLoadedUrl)

        tap(R.id.rl_gywm)
        val about = Robolectric.buildActivity(QBAboutUsActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()
        assertEquals("V1.0.0", about.findViewById<TextView>(R.id.tv_version).text)

        tap(R.id.rl_yjfk)
        val feedback = Robolectric.buildActivity(QBFeedbackActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()
        feedback.findViewById<EditText>(R.id.et_feedback).setText("识别很准")
        feedback.findViewById<View>(R.id.tv_submit).performClick()
        StandIns.await { feedback.isFinishing }
        // Only the last feedback entry is checked, so earlier entries from other tests do not
        // matter.
        assertTrue(StandInServer.feedback.last().contains("识别很准"))
    }

    /** Deregistering asks twice, then clears the local data and closes the app 3 s later. */
    @Test
    fun deregisterAsksTwiceThenClearsLocalDataAndCloses() {
        // The agreement flag, the push flag and a templates list are all set first, so that
        // clearing each one can be observed.
        QBAppConfig.saveAgreement(true)
        QBScanAC.getInstance().push = true
        QBSharedPreUtils.getInstance().setDataList("templates", listOf("/a.jpg"))
        tap(R.id.rl_delete)
        confirmLatestDialog()
        assertEquals("再次确认", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_dialog_title).text)
        confirmLatestDialog()
        assertEquals("已注销，3s后将自动退出应用", ShadowToast.getTextOfLatestToast())
        // The toast appears at once, but the activity must still be open until three seconds of
        // looper time pass.
        assertFalse(settings.isFinishing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertTrue(settings.isFinishing)
        // The default is true, so reading false proves that agreement was stored as false, not
        // just removed.
        assertFalse(settings.getSharedPreferences("qb_config", Context.MODE_PRIVATE).getBoolean("agreement", true))
        assertFalse(QBScanAC.getInstance().push)
        assertNull(QBSharedPreUtils.getInstance().getDataList<String>("templates"))
    }
}
