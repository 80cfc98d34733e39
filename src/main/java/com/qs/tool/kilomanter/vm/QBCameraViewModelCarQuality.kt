/*
 * Runs the car quality request on the IO dispatcher and publishes a Success result to
 * carQualityData back in viewModelScope's main-thread coroutine.
 */
package com.qs.tool.kilomanter.vm

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.qs.tool.kilomanter.bean.base.ResultData
import java.util.HashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

fun QBCameraViewModel.carQuality(accessToken: String, body: HashMap<String, String>) {
    viewModelScope.launch {
        // Any result other than Success is dropped, so carQualityData keeps its last value on
        // failure.
        when (val data = withContext(Dispatchers.IO) { cameraRepository.carQuality(accessToken, body) }) {
            is ResultData.Success -> {
                (carQualityData as MutableLiveData).value = data.data
            }
        }
    }
}
