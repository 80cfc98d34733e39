/*
 * Declares the remote calls as Retrofit suspend functions. The relative paths (feedback, update)
 * resolve against the base URL and answer in the QBApiResult envelope; the Baidu calls carry
 * absolute URLs on BAIDU_AI_HOST and send the access token as a query parameter. Six of them
 * return bare response beans, while getTranslation returns the envelope. A non-2xx answer makes a
 * suspend call throw instead of returning.
 */
package com.qs.tool.kilomanter.apiall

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
import com.qs.tool.kilomanter.config.QBAppConfig.BAIDU_AI_HOST
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.PartMap
import retrofit2.http.Query

/** The app's backend (relative paths) and Baidu AI (token + Base64 picture in a form). */
interface QBApiService {

    /**
     * The bean is written as the JSON body by the client's Gson converter; the answer's data is a
     * plain string.
     */
    @POST("feedback")
    suspend fun getFeedResult(@Body bean: QBSupFeedbackBean): QBApiResult<String>

    @POST("update")
    suspend fun getUpdate(@Body request: QBSupUpdateRequest): QBApiResult<QBSupUpdateBean>

    /**
     * Each map entry becomes one URL-encoded form field, so keys and values reach Baidu exactly as
     * the caller builds them.
     */
    @FormUrlEncoded
    @POST("$BAIDU_AI_HOST/rest/2.0/ocr/v1/seal")
    suspend fun sealIdenty(
        @Query("access_token") accessToken: String, @FieldMap params: HashMap<String, String>
    ): SealIdentyResponse

    @FormUrlEncoded
    @POST("$BAIDU_AI_HOST/rest/2.0/image-process/v1/stretch_restore")
    suspend fun stretchRestore(
        @Query("access_token") accessToken: String, @FieldMap params: HashMap<String, String>
    ): QBStretchRestoreResponse

    @FormUrlEncoded
    @POST("$BAIDU_AI_HOST/rest/2.0/image-classify/v1/car")
    suspend fun carIdenty(
        @Query("access_token") accessToken: String, @FieldMap params: HashMap<String, String>
    ): CarIdentyResponse

    @FormUrlEncoded
    @POST("$BAIDU_AI_HOST/rest/2.0/image-classify/v1/redwine")
    suspend fun redWine(
        @Query("access_token") accessToken: String, @FieldMap params: HashMap<String, String>
    ): RedWineResponse

    @FormUrlEncoded
    @POST("$BAIDU_AI_HOST/rest/2.0/ocr/v1/business_license")
    suspend fun businessLicense(
        @Query("access_token") accessToken: String, @FieldMap params: HashMap<String, String>
    ): BusinessLicenseResponse

    @FormUrlEncoded
    @POST("$BAIDU_AI_HOST/rest/2.0/ocr/v1/vehicle_certificate")
    suspend fun carQuality(
        @Query("access_token") accessToken: String, @FieldMap params: HashMap<String, String>
    ): CarQualityResponse

    /**
     * Multipart: each params entry becomes a part named by its key, and image is sent as its own
     * part; unlike the form calls above, the answer is read through the QBApiResult envelope.
     */
    @Multipart
    @POST("$BAIDU_AI_HOST/file/2.0/mt/pictrans/v1")
    suspend fun getTranslation(
        @Query("access_token") accessToken: String,
        @PartMap params: HashMap<String, RequestBody>,
        @Part image: MultipartBody.Part
    ): QBApiResult<TranslationResponse>
}
