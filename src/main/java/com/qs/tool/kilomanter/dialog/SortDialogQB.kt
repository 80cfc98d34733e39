package com.qs.tool.kilomanter.dialog

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.fragment.app.DialogFragment
import com.qs.tool.kilomanter.R

/** Picks how the documents are sorted; the listener gets the id of the option tapped, and the dialog closes. */
class SortDialogQB(context: Context) : DialogFragment() {
    private var listener: OnSelectSaveListener? = null
    /**
     * Kept in the fragment, so the choice is checked again each time the view is recreated.
     */
    private var checkedId = View.NO_ID

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.duod_dialog_sort, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val group = view.findViewById<RadioGroup>(R.id.rg_sort)
        // NO_ID leaves the layout's own checked option.
        if (checkedId != View.NO_ID) group.check(checkedId)
        for (i in 0 until group.childCount) {
            // Children that are not RadioButtons get no handler.
            val option = group.getChildAt(i) as? RadioButton ?: continue
            option.setOnClickListener {
                checkedId = it.id
                // The listener gets the option's view id, not its position.
                listener?.save(it.id)
                dismiss()
            }
        }
    }

    fun setOnSelectSaveListener(listener: OnSelectSaveListener) {
        this.listener = listener
    }

    /** After the list was reloaded ([isDefault]), the option shown as chosen goes back to newest first. */
    fun setDefalut(isDefault: Boolean) {
        if (!isDefault) return
        checkedId = R.id.select_time_sort_down
        // Without a view only checkedId changes, and onViewCreated applies it on the next show.
        view?.findViewById<RadioGroup>(R.id.rg_sort)?.check(checkedId)
    }

    interface OnSelectSaveListener {
        fun save(selectId: Int)
    }
}
