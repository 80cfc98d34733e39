/*
 * Saves one file record through the view model's repository, then reports the outcome through its
 * LiveData.
 */
package com.qs.tool.kilomanter.vm

import com.qs.tool.kilomanter.dao.FileDaoBean

class InsertFileBlock(
    private val viewModel: QBCameraViewModel,
    private val keyEvent: String,
    private val photoDaoBean: FileDaoBean,

    ) {

    suspend operator fun invoke() {
        // These three events post the value insertFile returns to id; any other event posts the
        // event string itself to status.
        if (keyEvent == "save_id_insert" || keyEvent == "complate_insert_flod" || keyEvent == "save_tensile_insert") {
            viewModel.id.postValue(viewModel.cameraRepository.insertFile(photoDaoBean))
        } else {
            viewModel.cameraRepository.insertFile(photoDaoBean)
            viewModel.status.postValue(keyEvent)
        }
    }
}
