package com.qs.tool.kilomanter.bean.base

/**
 * Outcome of a data-source call. Abstract rather than sealed: the view model handles only the cases it cares about.
 */
abstract class ResultData<out T : Any> {
    /**
     * data is never null, since T is bounded by Any.
     */
    data class Success<out T : Any>(val data: T) : ResultData<T>()
    data class Error(val exception: Exception) : ResultData<Nothing>()
    data class ErrorMessage(val message: String) : ResultData<Nothing>()
}
