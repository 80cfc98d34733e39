package com.qs.tool.kilomanter.dialog

import android.content.Context
import android.widget.RadioButton
import android.widget.RadioGroup
import com.qs.tool.kilomanter.R

/**
 * Picks the format to convert a picture to, among those other than its own ([sourceFormat]); confirm hands the chosen
 * name (as the storage's image processing spells it), or "" when none is chosen, to the listener.
 */
class QBSelectionFormatDialog(context: Context, private val sourceFormat: String?) : BaseDialog(context) {
    private var listener: OnClickListen? = null

    override fun getContentViewId() = R.layout.duod_dialog_format

    override fun init() {
        val group = findViewById<RadioGroup>(R.id.rg_format)
        // "JPEG" or "jpeg" becomes "jpg", so a jpeg picture isn't offered its own format; a null
        // source gives "", so all four are offered.
        val source = sourceFormat.orEmpty().lowercase().replace("jpeg", "jpg")
        for (format in FORMATS) {
            if (format == source) continue
            // RadioGroup gives each added button an id, which the checked-id lookup on confirm
            // relies on.
            group.addView(RadioButton(context).apply { text = format })
        }
        bindTip("选择输出格式", null, "取消", "确定") {
            // With nothing checked the id is -1, the lookup finds no view, and the listener gets
            // "".
            listener?.onClickConfrim(group.findViewById<RadioButton>(group.checkedRadioButtonId)?.text?.toString().orEmpty())
        }
    }

    fun setConfirmListen(listener: OnClickListen) {
        this.listener = listener
    }

    interface OnClickListen {
        fun onClickConfrim(content: String)
    }

    private companion object {
        val FORMATS = listOf("jpg", "png", "bmp", "gif")
    }
}
