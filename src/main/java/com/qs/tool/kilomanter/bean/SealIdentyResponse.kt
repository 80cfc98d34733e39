package com.qs.tool.kilomanter.bean

import java.io.Serializable

/** Baidu seal OCR. */
class SealIdentyResponse(val result: List<SealResult>?) : Serializable
