package com.qs.tool.kilomanter.dialog

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.qs.tool.kilomanter.R

/**
 * The progress of a long job as "current/total" (type 3: a format conversion; otherwise recognising or saving pages).
 * One instance is shown again and again; the progress may be set before its views exist, and it may be dismissed
 * from any thread, shown or not.
 */
class ProgressDialogQB(context: Context, private val type: Int = 1) : DialogFragment() {
    private val main = Handler(Looper.getMainLooper())
    private var current = 0
    private var total = 0

    init {
        // Back press and outside taps can't close it; only dismiss() does.
        isCancelable = false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.duod_dialog_progress, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<TextView>(R.id.tv_progress_title).text = if (type == 3) "正在转换，请稍候…" else "正在处理，请稍候…"
        render()
    }

    fun showDialog(manager: FragmentManager) {
        // A second call while it is showing does nothing, since adding an already added fragment
        // again fails.
        if (!isAdded) showNow(manager, "progressDialog")
    }

    fun updateProgress(current: Int, total: Int) {
        // The values are stored even without views, so onViewCreated shows them when the dialog
        // next appears.
        this.current = current
        this.total = total
        onMain { render() }
    }

    /**
     * Does nothing when not shown; state loss is allowed so it also works after the host has saved
     * its state.
     */
    override fun dismiss() = onMain { if (isAdded) dismissAllowingStateLoss() }

    private fun render() {
        val view = view ?: return
        val bar = view.findViewById<ProgressBar>(R.id.pb_progress)
        // A total of 0 still gives a max of 1, so "0/0" shows an empty bar.
        bar.max = maxOf(total, 1)
        bar.progress = current
        view.findViewById<TextView>(R.id.tv_progress_number).text = "$current/$total"
    }

    private fun onMain(block: () -> Unit) {
        // On the main thread the block runs at once; from any other thread it is posted.
        if (Looper.myLooper() == Looper.getMainLooper()) block() else main.post(block)
    }
}
