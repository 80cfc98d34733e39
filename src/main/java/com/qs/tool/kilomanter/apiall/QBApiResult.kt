package com.qs.tool.kilomanter.apiall

import com.google.gson.annotations.SerializedName

/** The envelope of the backend's answers; Baidu's picture translation names its fields error_code and error_msg. */
class QBApiResult<T>(
    @SerializedName(value = "code", alternate = ["error_code"]) val code: Int,
    @SerializedName(value = "message", alternate = ["error_msg"]) val message: String,
    val data: T
)
