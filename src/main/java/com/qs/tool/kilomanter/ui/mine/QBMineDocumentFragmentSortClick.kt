package com.qs.tool.kilomanter.ui.mine

import com.qs.tool.kilomanter.R
import com.qs.tool.kilomanter.dialog.SortDialogQB
import com.qs.tool.kilomanter.ext.loadInter
import com.qs.tool.kilomanter.util.QBRxUtils

/**
 * Sort click of QBMineDocumentFragment; it reads and writes the fragment's sortDialog, sortType,
 * isInvertSord and isRefresh directly, so those must stay reachable from this class.
 */
class QBMineDocumentFragmentSortClick(private val fragment: QBMineDocumentFragment) :
    QBRxUtils.OnEvent {
    /**
     * Opens the sort dialog, creating it once and reusing it on later clicks.
     */
    override fun onEventClick() {
        // Everything below runs only when loadInter invokes this block, not on the tap itself.
        loadInter(fragment.requireActivity()){
            if (fragment.sortDialog == null) {
                fragment.sortDialog = SortDialogQB(fragment.requireActivity())
            }
            // The listener is replaced on every open, so it always writes to the current fragment
            // state.
            fragment.sortDialog!!.setOnSelectSaveListener(object :
                SortDialogQB.OnSelectSaveListener {
                // selectId is the view id of the chosen option; an id not listed below changes
                // nothing and does not re-sort.
                override fun save(selectId: Int) {
                    // Each option sets a sortType code and a direction flag. Ascending options use
                    // odd codes with isInvertSord false, descending ones use even codes with it
                    // true. Folder sort is 4 and not inverted; file sort is 5 and inverted.
                    when (selectId) {
                        R.id.select_time_sort_up -> {
                            fragment.sortType = 1
                            fragment.isInvertSord = false
                            // Both fields are set before sortData() is called, so it sees the new
                            // pair together.
                            fragment.sortData()
                        }
                        R.id.select_time_sort_down -> {
                            fragment.sortType = 0
                            fragment.isInvertSord = true
                            fragment.sortData()
                        }
                        R.id.select_name_sort_up -> {
                            fragment.sortType = 3
                            fragment.isInvertSord = false
                            fragment.sortData()
                        }
                        R.id.select_name_sort_down -> {
                            fragment.sortType = 2
                            fragment.isInvertSord = true
                            fragment.sortData()
                        }
                        R.id.select_floder_sort -> {
                            fragment.sortType = 4
                            fragment.isInvertSord = false
                            fragment.sortData()
                        }
                        R.id.select_file_sort -> {
                            fragment.sortType = 5
                            fragment.isInvertSord = true
                            fragment.sortData()
                        }
                    }
                }
            })
            // showNow commits the fragment transaction synchronously, unlike show, so the dialog
            // is attached before the next line runs.
            fragment.sortDialog!!.showNow(fragment.childFragmentManager, "sortDialog")
            // setDefalut runs after showNow, so the dialog already exists when isRefresh is
            // passed. The flag is then cleared, so only the first open after a refresh gets true.
            fragment.sortDialog!!.setDefalut(fragment.isRefresh)
            fragment.isRefresh = false
        }
    }
}
