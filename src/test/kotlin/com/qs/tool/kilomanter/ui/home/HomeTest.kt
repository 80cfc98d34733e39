/*
 * Checks the home screen and the star picker under Robolectric. Each home entry must start one
 * expected activity with the expected contentType extra, the documents tab must show
 * QBMineDocumentFragment, and a refused storage request must lead to the app settings. A star tap
 * must be stored in QBMmkvUtil. The main activity is built lazily from the package's launch
 * intent, so only tests that use main create it. tap() clicks a view and then drains the main
 * looper, so posted work such as fragment commits and dialogs has run before the checks.
 */
package com.qs.tool.kilomanter.ui.home

import android.Manifest
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.qs.tool.kilomanter.R
import com.qs.tool.kilomanter.ui.camera.QBCameraNewActivity
import com.qs.tool.kilomanter.ui.camera.QBChoosePictureBaseActivity
import com.qs.tool.kilomanter.ui.huoshan.page.QBFunctionalDisplayActivity
import com.qs.tool.kilomanter.ui.mine.QBMineDocumentFragment
import com.qs.tool.kilomanter.ui.mine.QBProtectActivity
import com.qs.tool.kilomanter.util.QBMmkvUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The two storage permissions, granted together by the entry test.
     */
    private val storage = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
    private val main by lazy {
        Robolectric.buildActivity(QBMainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()
    }

    private fun tap(id: Int) {
        main.findViewById<View>(id).performClick()
        // Runs what the click posted to the main thread before the caller inspects the result.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The launcher's home page: each entry opens its screen once, and the documents tab shows the documents. */
    @Test
    fun homeEntriesOpenTheirScreens() {
        shadowOf(app).grantPermissions(*storage)
        // Each element is a nested Pair made by two infix to calls, ((view id to activity class)
        // to contentType); -1 means no extra is expected, and getIntExtra below returns -1 when
        // the extra is absent.
        val entries = listOf(R.id.iv_mine to QBProtectActivity::class.java to -1,
            R.id.tv_yyzzhy to QBCameraNewActivity::class.java to 4, R.id.tv_hjsb to QBCameraNewActivity::class.java to 3,
            R.id.ll_clsb to QBCameraNewActivity::class.java to 7, R.id.tv_clhgzjc to QBCameraNewActivity::class.java to 9,
            R.id.ll_home_rxmh to QBFunctionalDisplayActivity::class.java to 11,
            R.id.tv_home_bbfx to QBFunctionalDisplayActivity::class.java to 18,
            R.id.tv_home_rxkt to QBFunctionalDisplayActivity::class.java to 16,
            R.id.ll_home_pct to QBChoosePictureBaseActivity::class.java to -1)
        // Destructuring splits the outer pair, so entry.first is the view id and entry.second the
        // class.
        for ((entry, contentType) in entries) {
            tap(entry.first)
            val next = shadowOf(main).nextStartedActivity
            assertEquals(entry.second.name, next.component!!.className)
            assertEquals(contentType, next.getIntExtra("contentType", -1))
            // nextStartedActivity pops the queue, so null on a second read shows the tap started
            // exactly one activity.
            assertNull(shadowOf(main).nextStartedActivity)
        }
        tap(R.id.tv_tab_document)
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.fl_content) is QBMineDocumentFragment)
    }

    /** Storage refused at the prompt: the long-picture entry explains once, then leads to the app's settings. */
    @Test
    fun refusedStorageLeadsToTheSettings() {
        // No permissions are granted here, so the tap is expected to request them and set
        // lastRequestedPermission.
        tap(R.id.ll_home_pct)
        val request = shadowOf(main).lastRequestedPermission
        // The refusal is passed straight to onRequestPermissionsResult with one DENIED entry for
        // each requested permission.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(QBMmkvUtil.getBoolean("isHomeFragmentReqPer"))
        // Only one explanation dialog must have been shown.
        assertEquals(1, ShadowDialog.getShownDialogs().size)
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_dialog_confirm).performClick()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(main).nextStartedActivity.action)
    }

    /** Star select: a tap stores the sign's place, counted from 1, and closes. */
    @Test
    fun starTapIsStoredAndCloses() {
        val stars = Robolectric.buildActivity(QBStarSelectActivity::class.java).setup().get()
        // Position 2 is the third item; the stored value is 3 because places are counted from 1.
        stars.findViewById<RecyclerView>(R.id.recyclerView).findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        assertEquals(3, QBMmkvUtil.getInt("star_position"))
        assertTrue(stars.isFinishing)
    }
}
