package com.qs.tool.kilomanter.ui.mine

import androidx.lifecycle.Observer

class QBMineDocumentFragmentFoldObserver constructor(fragment: QBMineDocumentFragment) :
    Observer<String> {
    private val fragment: QBMineDocumentFragment = fragment
    override fun onChanged(integer: String) {
        // Only the exact "complate_update_fold" message triggers a reload; every other string is
        // ignored.
        if (integer == "complate_update_fold") {
            fragment.getDatas()
            fragment.mAdapter.notifyDataSetChanged()
        }
    }

}
