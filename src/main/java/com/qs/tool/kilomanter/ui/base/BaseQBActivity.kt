package com.qs.tool.kilomanter.ui.base

import android.app.ProgressDialog
import android.os.Bundle
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import com.qs.tool.kilomanter.util.ActivityUtil

/** A screen: its layout ([setLayoutId]) is set, then [initView] and [initData] run, in onCreate. */
abstract class BaseQBActivity : AppCompatActivity() {
    private var baseProgressDialog: ProgressDialog? = null

    abstract fun setLayoutId(): Int

    abstract fun initView(savedInstanceState: Bundle?)

    abstract fun initData()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered before anything else runs, and removed in onDestroy.
        ActivityUtil.getInstance().addActivity(this)
        // The layout is set before initView, so views can be found there.
        setContentView(setLayoutId())
        initView(savedInstanceState)
        initData()
    }

    override fun onDestroy() {
        ActivityUtil.getInstance().removeActivity(this)
        super.onDestroy()
    }

    /** Shows a progress dialog with the given message; it can't be cancelled by the user. */
    fun showProgressDialog(@StringRes message: Int) {
        runOnUiThread {
            // One dialog per activity, reused with a new message each time.
            val dialog = baseProgressDialog ?: ProgressDialog(this).also { baseProgressDialog = it }
            dialog.setMessage(getString(message))
            dialog.setCancelable(false)
            // Skipped while the activity is finishing, when its window may already be gone.
            if (!isFinishing) dialog.show()
        }
    }

    /** Closes the progress dialog; may be called from any thread. */
    fun dismissProgressDialog() {
        // Does nothing if the dialog was never shown.
        runOnUiThread { baseProgressDialog?.dismiss() }
    }
}
