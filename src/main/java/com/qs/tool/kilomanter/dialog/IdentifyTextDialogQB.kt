/*
 * Shows one page of recognised text at a time with a page counter; the buttons move index within
 * texts and report each action to the listener.
 */
package com.qs.tool.kilomanter.dialog

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.qs.tool.kilomanter.R
import com.qs.tool.kilomanter.bean.WordsResultBean

/**
 * The text recognised on each page, one page at a time. The listener hears each action: 0 back, 1 save (the dialog
 * then closes), 3 previous page, 4 next page.
 */
class IdentifyTextDialogQB(context: Context, private val texts: List<WordsResultBean>) : DialogFragment() {
    private var listener: OnSelectActionListener? = null
    /**
     * 0-based position in texts, shown to the user as index + 1.
     */
    private var index = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.duod_dialog_identify_text, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        render()
        view.findViewById<View>(R.id.tv_identify_back).setOnClickListener { listener?.sure(0) }
        // Closes before notifying, so the listener's work runs with the dialog already gone.
        view.findViewById<View>(R.id.tv_identify_save).setOnClickListener {
            dismiss()
            listener?.sure(1)
        }
        view.findViewById<View>(R.id.tv_identify_previous).setOnClickListener { turn(-1, 3) }
        view.findViewById<View>(R.id.tv_identify_next).setOnClickListener { turn(1, 4) }
    }

    /**
     * Refuses to leave texts: at index 0, step -1 gives -1, outside indices, so nothing changes
     * and no action is reported; the last page ignores next the same way.
     */
    private fun turn(step: Int, action: Int) {
        if (index + step !in texts.indices) return
        index += step
        render()
        listener?.sure(action)
    }

    /**
     * Does nothing until the view exists; with empty texts it shows 1/0 and an empty text.
     */
    private fun render() {
        val view = view ?: return
        view.findViewById<TextView>(R.id.tv_identify_page).text = "${index + 1}/${texts.size}"
        view.findViewById<TextView>(R.id.tv_identify_text).text = texts.getOrNull(index)?.words.orEmpty()
    }

    /**
     * The isAdded check keeps the same fragment from being added twice; showNow commits at once.
     */
    fun showDialog(manager: FragmentManager) {
        if (!isAdded) showNow(manager, "identifyTextDialog")
    }

    fun setOnSelectActionListener(listener: OnSelectActionListener) {
        this.listener = listener
    }

    interface OnSelectActionListener {
        fun sure(currentPosition: Int)
    }
}
