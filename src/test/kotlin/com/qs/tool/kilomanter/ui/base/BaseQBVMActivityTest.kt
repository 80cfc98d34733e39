package com.qs.tool.kilomanter.ui.base

import android.os.Bundle
import android.os.Looper
import com.qs.tool.kilomanter.R
import com.qs.tool.kilomanter.vm.QBCameraViewModel
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class ViewModelScreen : BaseQBVMActivity<QBCameraViewModel>() {
    var seenInInitView: QBCameraViewModel? = null

    override fun initVM(): QBCameraViewModel = getViewModel()

    override fun startObserve() {}

    override fun setLayoutId() = R.layout.duod_dialog_progress

    override fun initView(savedInstanceState: Bundle?) {
        seenInInitView = mViewModel
    }

    override fun initData() {}
}

@RunWith(RobolectricTestRunner::class)
class BaseQBVMActivityTest {

    /** As the screens do: the Koin view model is used in initView; the progress dialog is closed off the main thread. */
    @Test
    fun viewModelIsReadyInInitViewAndProgressDialogClosesFromAnyThread() {
        val screen = Robolectric.buildActivity(ViewModelScreen::class.java).setup().get()
        assertNotNull(screen.seenInInitView)
        screen.showProgressDialog(R.string.pic_loading)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        Thread { screen.dismissProgressDialog() }.apply { start(); join() }
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }
}
