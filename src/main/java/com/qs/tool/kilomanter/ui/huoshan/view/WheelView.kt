package com.qs.tool.kilomanter.ui.huoshan.view

import android.content.Context
import android.util.AttributeSet
import android.widget.NumberPicker

/** A wheel of text items, one of which is selected; the listener hears each new selection. */
class WheelView(context: Context, attrs: AttributeSet? = null) : NumberPicker(context, attrs) {
    private var items: List<String> = emptyList()
    private var listener: OnWheelViewListener? = null

    init {
        descendantFocusability = FOCUS_BLOCK_DESCENDANTS
        setOnValueChangedListener { _, _, index -> listener?.onSelected(index, items[index]) }
    }

    fun setItems(list: MutableList<String>) {
        items = list
        displayedValues = null
        minValue = 0
        maxValue = maxOf(list.size - 1, 0)
        displayedValues = list.toTypedArray()
        wrapSelectorWheel = false
    }

    fun setOnWheelViewListener(listener: OnWheelViewListener) {
        this.listener = listener
    }

    fun setSelection(position: Int) {
        value = position
        listener?.onSelected(value, items[value])
    }

    open class OnWheelViewListener {
        open fun onSelected(selectedIndex: Int, item: String) {}
    }
}
