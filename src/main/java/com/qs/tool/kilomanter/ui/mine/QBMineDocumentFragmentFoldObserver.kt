/*
 * Refreshes the fragment's list when the exact fold-update message arrives, and ignores any other
 * string.
 */
package com.qs.tool.kilomanter.ui.mine

import androidx.lifecycle.Observer

class QBMineDocumentFragmentFoldObserver(private val fragment: QBMineDocumentFragment) :
    Observer<String> {
    override fun onChanged(message: String) {
        if (message == "complate_update_fold") {
            fragment.getDatas()
            fragment.mAdapter.notifyDataSetChanged()
        }
    }

}
