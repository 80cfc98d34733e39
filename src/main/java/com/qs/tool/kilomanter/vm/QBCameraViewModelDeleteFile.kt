package com.qs.tool.kilomanter.vm

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.qs.tool.kilomanter.dao.FileDaoBean
import kotlinx.coroutines.launch

fun QBCameraViewModel.deleteFile(photoDaoBean: FileDaoBean, keyEvent: String) {
    viewModelScope.launch {
        // Each delete replaces status with a new LiveData, so only observers of this instance
        // receive keyEvent.
        status = MutableLiveData()
        viewModelScope.launch {
            cameraRepository.deleteFile(photoDaoBean)
            // keyEvent is posted only after deleteFile returns.
            status.value = keyEvent
        }
    }
}
