package com.qs.tool.kilomanter.vm

import androidx.lifecycle.viewModelScope
import com.qs.tool.kilomanter.dao.FileDaoBean
import kotlinx.coroutines.launch

fun QBCameraViewModel.deleteFile(photoDaoBean: FileDaoBean, keyEvent: String) {
    viewModelScope.launch {
        // status stays the same LiveData, so the screen's observers receive keyEvent.
        viewModelScope.launch {
            cameraRepository.deleteFile(photoDaoBean)
            // keyEvent is posted only after deleteFile returns.
            status.value = keyEvent
        }
    }
}
