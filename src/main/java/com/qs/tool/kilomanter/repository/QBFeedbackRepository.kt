/*
 * Sends a feedback bean to the remote data source and returns its ResultData unchanged.
 */
package com.qs.tool.kilomanter.repository

import com.qs.tool.kilomanter.bean.QBSupFeedbackBean
import com.qs.tool.kilomanter.bean.base.ResultData
import com.qs.tool.kilomanter.repository.datasource.QBRemoteDataSource

class QBFeedbackRepository(private val feedbackRemoteDataSource: QBRemoteDataSource) {

    suspend fun feedback(bean: QBSupFeedbackBean): ResultData<String> {
        return feedbackRemoteDataSource.feedback(bean)
    }
}
