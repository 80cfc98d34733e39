/*
 * Gson reads result and its fields from Baidu's JSON by property name; every text field is
 * nullable.
 */
package com.qs.tool.kilomanter.bean

import java.io.Serializable

/** Baidu red-wine recognition. */
class RedWineResponse(val result: ResultResponse?) : Serializable

/**
 * hasdetail is a plain Int, so a missing key reads as 0.
 */
class ResultResponse(
    val wineNameCn: String?,
    val countryCn: String?,
    val regionCn: String?,
    val subRegionCn: String?,
    val wineryCn: String?,
    val classifyByColor: String?,
    val classifyBySugar: String?,
    val color: String?,
    val grapeCn: String?,
    val tasteTemperature: String?,
    val description: String?,
    val hasdetail: Int
) : Serializable
