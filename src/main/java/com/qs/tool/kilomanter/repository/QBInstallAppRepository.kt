/*
 * Wraps a QBRemoteDataSource, taken at construction, as its only state.
 */
package com.qs.tool.kilomanter.repository

import com.qs.tool.kilomanter.repository.datasource.QBRemoteDataSource

class QBInstallAppRepository(private val remoteDataSource: QBRemoteDataSource)
