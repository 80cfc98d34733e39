/*
 * Fetches the stretch-restore result on the IO dispatcher and stores a successful payload on the
 * view model.
 */
package com.qs.tool.kilomanter.vm

import com.qs.tool.kilomanter.bean.base.ResultData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun QBCameraViewModel.stretchRestore(accessToken: String, body: HashMap<String, String>) {
    when (val data = withContext(Dispatchers.IO) { cameraRepository.stretchRestore(accessToken, body) }) {
        is ResultData.Success -> {
            // Set on the caller's dispatcher after withContext returns; other results are ignored.
            gXStretchRestoreData.value = data.data
        }
    }
}
