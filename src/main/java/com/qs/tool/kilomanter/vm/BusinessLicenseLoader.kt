/*
 * Runs the repository's businessLicense call on the IO dispatcher, then stores the data of a
 * successful result in businessLicenseData.
 */
package com.qs.tool.kilomanter.vm

import com.qs.tool.kilomanter.bean.base.ResultData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.HashMap

internal suspend fun QBCameraViewModel.loadBusinessLicense(
    accessToken: String,
    body: HashMap<String, String>
) {
    val result = withContext(Dispatchers.IO) {
        cameraRepository.businessLicense(accessToken, body)
    }
    // Any other result is dropped without error, so businessLicenseData keeps its previous value.
    if (result is ResultData.Success) {
        businessLicenseData.value = result.data
    }
}
