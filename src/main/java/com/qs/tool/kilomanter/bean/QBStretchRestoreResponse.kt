package com.qs.tool.kilomanter.bean

/** Baidu stretch restore: the restored picture as Base64 JPEG. */
class QBStretchRestoreResponse(val image: String?)
