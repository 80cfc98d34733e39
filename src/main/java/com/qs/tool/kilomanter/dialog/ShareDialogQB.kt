package com.qs.tool.kilomanter.dialog

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.qs.tool.kilomanter.R

/**
 * What to do with a document: 0 save its pages to the gallery, 1 export them as a PDF, 2 share them, 3 rename it to
 * the name in the box (handed over as content). A tap closes the dialog.
 */
class ShareDialogQB(context: Context, private val title: String?) : DialogFragment() {
    private var listener: OnSelectSaveListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.duod_dialog_share, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val name = view.findViewById<EditText>(R.id.et_share_name)
        // A null title leaves the box empty.
        name.setText(title.orEmpty())
        val options = intArrayOf(R.id.tv_share_save, R.id.tv_share_pdf, R.id.tv_share_send, R.id.tv_share_rename)
        // poi is the index in options, so this array's order fixes the codes 0 to 3 the listener
        // gets.
        options.forEachIndexed { poi, id ->
            view.findViewById<View>(id).setOnClickListener {
                // The dialog closes first. The name is read after that, trimmed, and may be empty
                // for any option.
                dismiss()
                listener?.save(poi, name.text.toString().trim())
            }
        }
    }

    fun showDialog(manager: FragmentManager) {
        // Showing it again while it is already added does nothing.
        if (!isAdded) showNow(manager, "shareDialog")
    }

    fun setOnSelectSaveListener(listener: OnSelectSaveListener) {
        this.listener = listener
    }

    interface OnSelectSaveListener {
        fun save(poi: Int, content: String)
    }
}
