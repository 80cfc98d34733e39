package com.qs.tool.kilomanter

import android.app.Application

/** The application: holds the global context. */
class QBApplication : Application() {

    override fun onCreate() {
        instance = this
        super.onCreate()
    }

    companion object {
        lateinit var instance: QBApplication
    }
}
