/*
 * Takes the id of a saved record, sets it on the shared bean, adds that bean to the fragment's
 * list, then reloads and redraws.
 */
package com.qs.tool.kilomanter.ui.mine

import androidx.lifecycle.Observer
import com.qs.tool.kilomanter.dao.FileDaoBean
import kotlin.jvm.internal.Ref

class QBMineDocumentFragmentPhotoObserver(
    private val fragment: QBMineDocumentFragment,
    private val photoDaoBean: Ref.ObjectRef<FileDaoBean>
) : Observer<Long?> {
    override fun onChanged(id: Long?) {
        photoDaoBean.element.id = id!!.toInt()
        // In normal order the bean is appended at the end, but in inverted order it goes first.
        if (!fragment.isInvertSord) {
            fragment.datas!!.add(photoDaoBean.element)
        } else {
            fragment.datas!!.add(0, photoDaoBean.element)
        }
        fragment.getDatas()
        fragment.mAdapter.notifyDataSetChanged()
    }

}
