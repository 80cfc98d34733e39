package com.qs.tool.kilomanter.util

import com.qs.tool.kilomanter.bean.base.ResultData

/** Runs a remote call and turns any exception it throws into [ResultData.Error]. */
suspend fun <T : Any> safeApiCall(call: suspend () -> ResultData<T>): ResultData<T> =
    try {
        call()
    } catch (e: Exception) {
        ResultData.Error(e)
    }
