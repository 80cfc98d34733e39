/*
 * Sends feedback, update-status, image-recognition and translation requests to a remote service
 * and wraps each reply in ResultData. Every method builds a new service from QBRetrofitClient(1)
 * for each call, so no client state is kept between calls. Feedback and update replies succeed
 * only on code 200. Translation succeeds only on code 0 with non-empty data. The recognition
 * methods return Success without checking any code. Callers reach the feedback and update paths
 * through the safeApiCall wrappers.
 */
package com.qs.tool.kilomanter.repository.datasource

import com.qs.tool.kilomanter.apiall.QBRetrofitClient
import com.qs.tool.kilomanter.bean.BusinessLicenseResponse
import com.qs.tool.kilomanter.bean.CarIdentyResponse
import com.qs.tool.kilomanter.bean.CarQualityResponse
import com.qs.tool.kilomanter.bean.QBStretchRestoreResponse
import com.qs.tool.kilomanter.bean.QBSupFeedbackBean
import com.qs.tool.kilomanter.bean.QBSupUpdateBean
import com.qs.tool.kilomanter.bean.QBSupUpdateRequest
import com.qs.tool.kilomanter.bean.RedWineResponse
import com.qs.tool.kilomanter.bean.SealIdentyResponse
import com.qs.tool.kilomanter.bean.TranslationResponse
import com.qs.tool.kilomanter.bean.base.ResultData
import com.qs.tool.kilomanter.util.QBObjectUtils
import com.qs.tool.kilomanter.util.safeApiCall

import java.io.IOException
import java.util.HashMap

import okhttp3.MultipartBody
import okhttp3.RequestBody

class QBRemoteDataSource {


    /**
     * Code 200 yields Success with the response data. Any other code yields Error wrapping an
     * IOException whose text is "Failed to get feedback" followed directly by the server message,
     * with no separator.
     */
    suspend fun requestFeedback(bean: QBSupFeedbackBean): ResultData<String> {
        val qpApi = QBRetrofitClient(1).service
        val response = qpApi.getFeedResult(bean)
        if (response.code == 200) {
            return ResultData.Success(response.data)
        } else {
            return ResultData.Error(
                IOException(
                    "Failed to get feedback" + response.message
                )
            )
        }
    }

    /**
     * Uses the same 200 check as requestFeedback. The error text is "Failed to " followed by the
     * server message, so a message of "timeout" gives "Failed to timeout".
     */
    suspend fun updateStatu(request: QBSupUpdateRequest): ResultData<QBSupUpdateBean> {
        val qpApi = QBRetrofitClient(1).service
        val response = qpApi.getUpdate(request)
        if (response.code == 200) {
            return ResultData.Success(response.data)
        } else {
            return ResultData.Error(
                IOException(
                    "Failed to ${response.message}"
                )
            )
        }
    }

    /**
     * Runs updateStatu inside safeApiCall; feedback below does the same for requestFeedback.
     */
    suspend fun getUpdateStatu(request: QBSupUpdateRequest): ResultData<QBSupUpdateBean> {
        return safeApiCall { updateStatu(request) }
    }

    suspend fun feedback(bean: QBSupFeedbackBean): ResultData<String> {
        return safeApiCall { requestFeedback(bean) }
    }

    /**
     * Passes the path and parameter map straight to the service and returns Success with the raw
     * response, without inspecting any status. The next five recognition methods follow the same
     * pattern.
     */
    suspend fun sealIdenty(uriStr: String, params: HashMap<String, String>): ResultData<SealIdentyResponse> {
        val service = QBRetrofitClient(1).service
        val result = service.sealIdenty(uriStr,params)
        return ResultData.Success(result)
    }

    suspend fun stretchRestore(uriStr: String, params: HashMap<String, String>): ResultData<QBStretchRestoreResponse> {
        val service = QBRetrofitClient(1).service
        val result = service.stretchRestore(uriStr,params)
        return ResultData.Success(result)
    }

    suspend fun carIdenty(uriStr: String, params: HashMap<String, String>): ResultData<CarIdentyResponse> {
        val service = QBRetrofitClient(1).service
        val result = service.carIdenty(uriStr, params)
        return ResultData.Success(result)
    }
    suspend fun redWine(uriStr: String, params: HashMap<String, String>): ResultData<RedWineResponse> {
        val service = QBRetrofitClient(1).service
        val result = service.redWine(uriStr, params)
        return ResultData.Success(result)

    }
    suspend fun businessLicense(uriStr: String, params: HashMap<String, String>): ResultData<BusinessLicenseResponse> {
        val service = QBRetrofitClient(1).service
        val result = service.businessLicense(uriStr, params)
        return ResultData.Success(result)
    }

    suspend fun carQuality(uriStr: String, params: HashMap<String, String>): ResultData<CarQualityResponse> {
        val service = QBRetrofitClient(1).service
        val result = service.carQuality(uriStr, params)
        return ResultData.Success(result)
    }

    /**
     * Sends the text parameters and the file part as one multipart request. Unlike the feedback
     * and update methods, a successful reply here means code 0, not 200.
     */
    suspend fun getTranslation(
        uriStr: String,
        params: HashMap<String, RequestBody>,
        type: MultipartBody.Part
    ): ResultData<TranslationResponse> {
        val service = QBRetrofitClient(1).service
        val response = service.getTranslation(uriStr, params,type)
        if (response.code == 0) {
            // A code of 0 whose data QBObjectUtils.isEmpty reports as empty still becomes
            // ErrorMessage rather than Success.
            if (!QBObjectUtils.isEmpty(response.data)) {
                return ResultData.Success(response.data)
            } else {
                return ResultData.ErrorMessage("failed to translation")
            }
        } else {
            // Any nonzero code passes the server message through unchanged as the ErrorMessage.
            return ResultData.ErrorMessage(response.message)
        }
    }


}
