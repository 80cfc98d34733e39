/*
 * Saves the file record on the IO dispatcher, then signals completion by posting the given key
 * event.
 */
package com.qs.tool.kilomanter.vm

import com.qs.tool.kilomanter.dao.FileDaoBean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun QBCameraViewModel.updateFile(photoDaoBean: FileDaoBean, keyEvent: String) {
    withContext(Dispatchers.IO) {
        cameraRepository.updateFile(photoDaoBean)
        // Still on the IO dispatcher, and only reached after the update call returns.
        status.postValue(keyEvent)
    }
}
