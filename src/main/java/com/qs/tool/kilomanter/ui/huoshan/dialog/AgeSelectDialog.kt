/*
 * Shows a wheel of ages from 5 to 70. Scrolling the wheel updates currentAge. Confirming passes
 * that age to the registered listener and closes the dialog, and cancelling closes it without
 * notifying anyone.
 */
package com.qs.tool.kilomanter.ui.huoshan.dialog

import android.content.Context
import android.widget.TextView
import com.qs.tool.kilomanter.R
import com.qs.tool.kilomanter.dialog.BaseDialog
import com.qs.tool.kilomanter.ui.huoshan.view.WheelView

class AgeSelectDialog(context: Context) : BaseDialog(context) {

    /**
     * Starts at 5, the first entry of dataList. Only the wheel's onSelected callback changes it
     * after that.
     */
    var currentAge = 5

    /**
     * Holds 66 strings, "5" through "70", so index i holds the text of age i + 5.
     */
    private var dataList: MutableList<String> = (5..70).map { it.toString() }.toMutableList()

    private val contentViewId = R.layout.dialog_age_select

    override fun getContentViewId() = contentViewId

    var listener: OnSelectQuitListener? = null
    var tcontext: Context = context

    override fun setWidthScale(): Float {
        return 0.8f;
    }

    override fun setEnterAnim() = null

    override fun setExitAnim() = null

    override fun init() {
        findViewById<WheelView>(R.id.scroll_age_select_age).setItems(dataList)
        findViewById<WheelView>(R.id.scroll_age_select_age).setOnWheelViewListener(object :
            WheelView.OnWheelViewListener() {
            override fun onSelected(selectedIndex: Int, item: String) {
                currentAge = item.toInt()
            }
        })
        findViewById<TextView>(R.id.tv_age_select_sure).setOnClickListener {
            // This is a null-safe call. Without a listener the dialog still closes, but the age
            // goes nowhere.
            listener?.sure(currentAge)
            dismiss()
        }
        findViewById<TextView>(R.id.tv_age_select_cancel).setOnClickListener {
            dismiss()
        }
    }

    interface OnSelectQuitListener {
        fun sure(age: Int)
    }

    fun setOnSelectButtonListener(listener: OnSelectQuitListener) {
        this.listener = listener
    }

    /**
     * Looks the wheel up again on every call, the same way init does.
     */
    fun setSelection(position:Int){
        findViewById<WheelView>(R.id.scroll_age_select_age).setSelection(position)
    }
}
