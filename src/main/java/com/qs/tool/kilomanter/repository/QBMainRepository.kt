/*
 * Gives callers one entry point for two stores: file records read and written through
 * AppDatabase's FileDao, and network requests made through QBRemoteDataSource. File calls pass
 * straight to the DAO, asking the database for it on every call. Recognition and translation calls
 * are wrapped in safeApiCall. The database is opened lazily, so a repository used only for remote
 * calls never asks for it. Every method is a suspend function and must run inside a coroutine.
 */
package com.qs.tool.kilomanter.repository

import com.qs.tool.kilomanter.bean.BusinessLicenseResponse
import com.qs.tool.kilomanter.bean.CarIdentyResponse
import com.qs.tool.kilomanter.bean.CarQualityResponse
import com.qs.tool.kilomanter.bean.QBStretchRestoreResponse
import com.qs.tool.kilomanter.bean.QBSupUpdateBean
import com.qs.tool.kilomanter.bean.QBSupUpdateRequest
import com.qs.tool.kilomanter.bean.RedWineResponse
import com.qs.tool.kilomanter.bean.SealIdentyResponse
import com.qs.tool.kilomanter.bean.TranslationResponse
import com.qs.tool.kilomanter.bean.base.ResultData
import com.qs.tool.kilomanter.dao.AppDatabase
import com.qs.tool.kilomanter.dao.FileDaoBean
import com.qs.tool.kilomanter.repository.datasource.QBRemoteDataSource
import com.qs.tool.kilomanter.util.safeApiCall
import okhttp3.MultipartBody
import okhttp3.RequestBody

class QBMainRepository(private val mainDatasource: QBRemoteDataSource) {
    /**
     * Resolved on first access and reused afterwards; Kotlin's lazy is synchronized by default, so
     * concurrent first calls share one instance.
     */
    private val database by lazy { AppDatabase.getInstance() }


    suspend fun getFileList(): List<FileDaoBean> {
        return database.FileDao().queryFileAll()
    }

    suspend fun queryFile(id: Int): FileDaoBean {
        return database.FileDao().queryFile(id)
    }

    /**
     * Filters records by the given tile string; the return type is a non-null list, so zero
     * matches give an empty list.
     */
    suspend fun queryFileTile(tile: String): List<FileDaoBean> {
        return database.FileDao().queryFileTile(tile)
    }

    suspend fun insertFile(bean: FileDaoBean): Long {
        return database.FileDao().insertFile(bean)
    }

    suspend fun deleteFile(bean: FileDaoBean) {
        database.FileDao().deleteFile(bean)
    }

    suspend fun updateFile(bean: FileDaoBean) {
        database.FileDao().updateFile(bean)
    }

    /**
     * Hands the request to the data source and returns its ResultData unchanged; unlike the calls
     * below it is not wrapped in safeApiCall, so exceptions from getUpdateStatu are not caught
     * here.
     */
    suspend fun getUpdate(request: QBSupUpdateRequest): ResultData<QBSupUpdateBean> {
        return mainDatasource.getUpdateStatu(request).apply {
            if (this is ResultData.Success) {
            }
        }
    }

    /**
     * Recognition and translation go to the remote data source; a failed request comes back as an Error instead of
     * throwing into the view model's scope.
     */
    suspend fun sealIdenty(accessToken: String, body: HashMap<String, String>): ResultData<SealIdentyResponse> =
        safeApiCall { mainDatasource.sealIdenty(accessToken, body) }

    suspend fun stretchRestore(accessToken: String, body: HashMap<String, String>): ResultData<QBStretchRestoreResponse> =
        safeApiCall { mainDatasource.stretchRestore(accessToken, body) }

    suspend fun carIdenty(accessToken: String, body: HashMap<String, String>): ResultData<CarIdentyResponse> =
        safeApiCall { mainDatasource.carIdenty(accessToken, body) }

    suspend fun redWine(accessToken: String, body: HashMap<String, String>): ResultData<RedWineResponse> =
        safeApiCall { mainDatasource.redWine(accessToken, body) }

    suspend fun businessLicense(accessToken: String, body: HashMap<String, String>): ResultData<BusinessLicenseResponse> =
        safeApiCall { mainDatasource.businessLicense(accessToken, body) }

    suspend fun carQuality(accessToken: String, body: HashMap<String, String>): ResultData<CarQualityResponse> =
        safeApiCall { mainDatasource.carQuality(accessToken, body) }

    /**
     * Unlike the map-based calls, this sends a map of OkHttp RequestBody fields plus one multipart
     * image part, so callers must build those pieces first.
     */
    suspend fun getTranslation(
        accessToken: String,
        requestBody: HashMap<String, RequestBody>,
        requestImgPart: MultipartBody.Part
    ): ResultData<TranslationResponse> =
        safeApiCall { mainDatasource.getTranslation(accessToken, requestBody, requestImgPart) }
}
