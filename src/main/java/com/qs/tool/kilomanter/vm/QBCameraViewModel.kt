/*
 * Gives screens document and recognition calls that return at once. Most launch a coroutine in
 * viewModelScope, which stops when the view model is cleared, and run a block from this package.
 * Screens observe the matching field. Only redWine does its work inline: the repository call runs
 * on the IO dispatcher and the result is written back on the main thread. deleteFile and
 * carQuality launch nothing and return whatever their block returns. InsertFileBlock and
 * TranslationBlock are constructed with the view model itself; the other blocks receive only the
 * call's arguments.
 */
package com.qs.tool.kilomanter.vm

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.qs.tool.kilomanter.bean.BusinessLicenseResponse
import com.qs.tool.kilomanter.bean.CarIdentyResponse
import com.qs.tool.kilomanter.bean.CarQualityResponse
import com.qs.tool.kilomanter.bean.QBStretchRestoreResponse
import com.qs.tool.kilomanter.bean.RedWineResponse
import com.qs.tool.kilomanter.bean.SealIdentyResponse
import com.qs.tool.kilomanter.bean.TranslationResponse
import com.qs.tool.kilomanter.bean.base.ResultData
import com.qs.tool.kilomanter.dao.FileDaoBean
import com.qs.tool.kilomanter.repository.QBMainRepository
import com.qs.tool.kilomanter.vm.carQuality as carQualityBlock
import com.qs.tool.kilomanter.vm.deleteFile as deleteFileBlock
import com.qs.tool.kilomanter.vm.sealIdenty as sealIdentyBlock
import com.qs.tool.kilomanter.vm.stretchRestore as stretchRestoreBlock
import com.qs.tool.kilomanter.vm.updateFile as updateFileBlock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MultipartBody
import okhttp3.RequestBody

/**
 * The documents and recognition view model. Each entry point for the screens launches in [viewModelScope] and runs
 * the matching block of this package; results arrive in the LiveData fields.
 */
class QBCameraViewModel(val cameraRepository: QBMainRepository) : ViewModel() {

    /** The key event of the last finished insert, update or delete. */
    var status: MutableLiveData<String> = MutableLiveData()

    /** The row id of a newly inserted document or folder. */
    val id = MutableLiveData<Long?>()

    val redWineData = MutableLiveData<RedWineResponse?>()
    val businessLicenseData = MutableLiveData<BusinessLicenseResponse?>()
    val carIdentyData = MutableLiveData<CarIdentyResponse?>()
    val sealIdentyData = MutableLiveData<SealIdentyResponse?>()
    /**
     * Exposed as read-only LiveData, so screens can observe it but not set it.
     */
    val carQualityData: LiveData<CarQualityResponse?> = MutableLiveData()
    val gXStretchRestoreData = MutableLiveData<QBStretchRestoreResponse?>()
    val translation = MutableLiveData<TranslationResponse?>()
    val translationError = MutableLiveData<Boolean>()

    fun insertFile(bean: FileDaoBean, keyEvent: String) {
        // The block is built with this view model and invoked as a function inside the coroutine.
        viewModelScope.launch { InsertFileBlock(this@QBCameraViewModel, keyEvent, bean)() }
    }

    /**
     * Calls the block directly, without launching a coroutine.
     */
    fun deleteFile(bean: FileDaoBean, keyEvent: String) = deleteFileBlock(bean, keyEvent)

    fun updateFile(bean: FileDaoBean, keyEvent: String) {
        viewModelScope.launch { updateFileBlock(bean, keyEvent) }
    }

    /** Posts null when the request fails, so the screen can tell that nothing was recognised. */
    fun redWine(accessToken: String, body: HashMap<String, String>) {
        viewModelScope.launch {
            // After the IO call, the coroutine resumes on viewModelScope's main dispatcher, so the
            // value can be set directly rather than posted.
            val result = withContext(Dispatchers.IO) { cameraRepository.redWine(accessToken, body) }
            // The safe cast takes data only from ResultData.Success; any other result, such as
            // ResultData.Error, gives null.
            redWineData.value = (result as? ResultData.Success)?.data
        }
    }

    fun businessLicense(accessToken: String, body: HashMap<String, String>) {
        viewModelScope.launch { loadBusinessLicense(accessToken, body) }
    }

    fun carIdenty(accessToken: String, body: HashMap<String, String>) {
        viewModelScope.launch { loadCarIdenty(accessToken, body) }
    }

    fun sealIdenty(accessToken: String, body: HashMap<String, String>) {
        viewModelScope.launch { sealIdentyBlock(accessToken, body) }
    }

    /**
     * Like deleteFile, this runs the block without launching and returns its result.
     */
    fun carQuality(accessToken: String, body: HashMap<String, String>) = carQualityBlock(accessToken, body)

    fun stretchRestore(accessToken: String, body: HashMap<String, String>) {
        viewModelScope.launch { stretchRestoreBlock(accessToken, body) }
    }

    fun getTranslation(accessToken: String, requestBody: HashMap<String, RequestBody>, image: MultipartBody.Part) {
        // The form fields and the image part go to the block together with this view model.
        viewModelScope.launch { TranslationBlock(this@QBCameraViewModel, accessToken, requestBody, image)() }
    }
}
