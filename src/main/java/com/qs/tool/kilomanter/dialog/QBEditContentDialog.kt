package com.qs.tool.kilomanter.dialog

import android.content.Context
import android.widget.EditText
import android.widget.TextView
import com.qs.tool.kilomanter.R

/** Asks for a line of text (a watermark, a file name); confirm hands the trimmed text, maybe empty, to the listener. */
class QBEditContentDialog(
    context: Context,
    private var title: String,
    private var hint: String,
    private var content: String = ""
) : BaseDialog(context) {
    private var listener: OnClickListen? = null

    override fun getContentViewId() = R.layout.duod_dialog_edit

    override fun init() {
        bindTip(title, null, "取消", "确定") {
            // The box is read at the moment of the tap: "  a  " gives "a", and a box of only
            // spaces gives "".
            listener?.onClickConfrim(findViewById<EditText>(R.id.et_dialog_content).text.toString().trim())
        }
        fill()
    }

    fun setConfirmListen(listener: OnClickListen) {
        this.listener = listener
    }

    /** Sets the title, the hint and the text in the box, also while the dialog is showing. */
    fun setContent(title: String, hint: String, content: String) {
        this.title = title
        this.hint = hint
        this.content = content
        // When not showing, the values are only stored and init fills them in.
        if (isShowing) fill()
    }

    private fun fill() {
        findViewById<TextView>(R.id.tv_dialog_title).text = title
        val edit = findViewById<EditText>(R.id.et_dialog_content)
        edit.hint = hint
        edit.setText(content)
        // Puts the cursor after the text, so typing adds to it.
        edit.setSelection(content.length)
    }

    interface OnClickListen {
        fun onClickConfrim(content: String)
    }
}
