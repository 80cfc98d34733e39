package com.qs.tool.kilomanter.dialog

import android.app.Dialog
import android.view.View
import android.widget.TextView
import com.qs.tool.kilomanter.R

/**
 * Fills a dialog laid out from duod_dialog_tip (or another layout with its title, cancel and confirm ids): the cancel
 * button is hidden when [cancel] is null; either button closes the dialog, and confirm then calls [onConfirm].
 */
internal fun Dialog.bindTip(title: String, content: String?, cancel: String?, confirm: String, onConfirm: () -> Unit) {
    findViewById<TextView>(R.id.tv_dialog_title).text = title
    // With null content that view isn't looked up, so layouts without that id also work.
    if (content != null) findViewById<TextView>(R.id.tv_dialog_content).text = content
    val cancelView = findViewById<TextView>(R.id.tv_dialog_cancel)
    if (cancel == null) {
        // GONE, not INVISIBLE, so the hidden button takes no space.
        cancelView.visibility = View.GONE
    } else {
        cancelView.text = cancel
        cancelView.setOnClickListener { dismiss() }
    }
    val confirmView = findViewById<TextView>(R.id.tv_dialog_confirm)
    confirmView.text = confirm
    confirmView.setOnClickListener {
        // The dialog closes before onConfirm. Its views can still be read there, as the edit
        // dialog does.
        dismiss()
        onConfirm()
    }
}
