/*
 * Requests a translation for an image part plus form fields, running the repository call on the IO
 * dispatcher and posting the outcome to the view model's LiveData.
 */
package com.qs.tool.kilomanter.vm

import com.qs.tool.kilomanter.bean.base.ResultData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MultipartBody
import okhttp3.RequestBody

class TranslationBlock(
    private val viewModel: QBCameraViewModel,
    private val accessToken: String,
    private val requestBody: HashMap<String, RequestBody>,
    private val requestImgPart: MultipartBody.Part
) {

    suspend operator fun invoke(){
            when(val data = withContext(Dispatchers.IO){
                viewModel.cameraRepository.getTranslation(accessToken,requestBody,requestImgPart)
            }){
                is ResultData.Success -> {
                    viewModel.translation.postValue(data.data)
                }
                is ResultData.ErrorMessage -> {
                    // An error result only sets translationError to true; its message content is
                    // not passed on.
                    viewModel.translationError.postValue(true)
                }
            }
        }
}
