/*
 * Runs the repository's carIdenty call on the IO dispatcher, then stores the data of a successful
 * result in carIdentyData.
 */
package com.qs.tool.kilomanter.vm

import com.qs.tool.kilomanter.bean.base.ResultData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.HashMap

internal suspend fun QBCameraViewModel.loadCarIdenty(
    accessToken: String,
    body: HashMap<String, String>
) {
    val result = withContext(Dispatchers.IO) {
        cameraRepository.carIdenty(accessToken, body)
    }
    // Any other result is dropped without error, so carIdentyData keeps its previous value.
    if (result is ResultData.Success) {
        carIdentyData.value = result.data
    }
}
