/*
 * Sets up dependency injection when the process starts: onCreate publishes the application as
 * instance, then starts Koin with appModule, whose singletons share one QBRemoteDataSource between
 * both repositories.
 */
package com.qs.tool.kilomanter

import android.app.Application
import com.qs.tool.kilomanter.repository.QBFeedbackRepository
import com.qs.tool.kilomanter.repository.QBMainRepository
import com.qs.tool.kilomanter.repository.datasource.QBRemoteDataSource
import com.qs.tool.kilomanter.vm.QBCameraViewModel
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module

/** The application: holds the global context and starts Koin with the data layer. */
class QBApplication : Application() {

    override fun onCreate() {
        // Set before super.onCreate so that code reached during startup can already use
        // QBApplication.instance.
        instance = this
        super.onCreate()
        // startKoin fails if a global Koin context is already running, so any earlier one is
        // stopped first.
        stopKoin()
        startKoin {
            androidContext(this@QBApplication)
            modules(appModule)
        }
    }

    companion object {
        lateinit var instance: QBApplication

        val appModule = module {
            single { QBRemoteDataSource() }
            single { QBMainRepository(get()) }
            single { QBFeedbackRepository(get()) }
            viewModel { QBCameraViewModel(get()) }
        }
    }
}
