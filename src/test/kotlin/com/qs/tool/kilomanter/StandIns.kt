package com.qs.tool.kilomanter

import android.os.Looper
import com.qs.tool.kilomanter.config.QBAppConfig
import org.robolectric.Shadows.shadowOf
import standin.StandInServer

/** Test helper: the stand-in servers behind the app's settings, and waiting for background work. */
object StandIns {

    /** Starts the stand-in servers and points every host and key of [QBAppConfig] at them; returns their base URL. */
    fun start(): String {
        // Called again by tests to restore the keys after changing them. Every host and key below
        // is overwritten each time.
        val base = StandInServer.start()
        QBAppConfig.baseUrl = "$base/app/"
        QBAppConfig.agreementUrl = "$base/app/agreement/"
        QBAppConfig.baiduAiHost = base
        QBAppConfig.volcHost = base
        QBAppConfig.bosEndpoint = base
        QBAppConfig.baiduApiKey = StandInServer.BAIDU_API_KEY
        QBAppConfig.baiduSecretKey = StandInServer.BAIDU_SECRET_KEY
        QBAppConfig.volcAccessKey = StandInServer.VOLC_ACCESS_KEY
        QBAppConfig.volcSecretKey = StandInServer.VOLC_SECRET_KEY
        return base
    }

    /** Runs the main looper until [done] holds, giving background threads time; fails after [timeoutMs]. */
    fun await(timeoutMs: Long = 20_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            // The condition is checked after idling and before the deadline check, so a condition
            // met at the last round still passes.
            if (done()) return
            // The deadline is wall-clock time; looper idling does not advance it.
            check(System.currentTimeMillis() < end) { "timed out waiting" }
            Thread.sleep(20)
        }
    }
}
