package com.qs.tool.kilomanter.bean

/** The backend's config entry; configValue is the JSON of a [QBSupUpdateInfoBean], status 1 means active. */
class QBSupUpdateBean(val configValue: String?, val status: Int)

/**
 * Parsed from configValue; any field may be missing, hence all nullable.
 */
class QBSupUpdateInfoBean(
    val versionId: String?,
    val versionBody: String?,
    val downloadUrl: String?,
    val mustUpdate: Boolean?
)
