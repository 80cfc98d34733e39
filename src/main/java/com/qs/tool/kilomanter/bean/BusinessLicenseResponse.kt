package com.qs.tool.kilomanter.bean

import java.io.Serializable

/** Baidu business-licence OCR. */
class BusinessLicenseResponse(val words_result: ResultsResponse?) : Serializable
