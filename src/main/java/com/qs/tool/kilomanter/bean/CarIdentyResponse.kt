/*
 * Gson fills these beans from Baidu's JSON by field name; every object and string is nullable, so
 * an absent key leaves it null.
 */
package com.qs.tool.kilomanter.bean

import java.io.Serializable

/** Baidu car recognition. */
class CarIdentyResponse(
    val result: List<CarResult>?,
    val color_result: String?,
    val location_result: Location?
) : Serializable {
    class Location(val width: Int, val height: Int) : Serializable
}

class CarResult(val name: String?, val score: Double, val year: String?, val baike_info: BaikeInfo?) : Serializable

class BaikeInfo(val description: String?) : Serializable
