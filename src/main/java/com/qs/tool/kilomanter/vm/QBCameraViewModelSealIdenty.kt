/*
 * Fetches the seal result on the IO dispatcher and stores a successful payload on the view model.
 */
package com.qs.tool.kilomanter.vm

import com.qs.tool.kilomanter.bean.base.ResultData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun QBCameraViewModel.sealIdenty(accessToken: String, body: HashMap<String, String>) {
    // Any non-success result matches no branch and is dropped.
    when (val data = withContext(Dispatchers.IO) { cameraRepository.sealIdenty(accessToken, body) }) {
        is ResultData.Success -> {
            sealIdentyData.value = data.data
        }
    }
}
