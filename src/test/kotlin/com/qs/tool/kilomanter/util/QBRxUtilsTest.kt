package com.qs.tool.kilomanter.util

import android.view.View
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class QBRxUtilsTest {

    @Test
    fun doubleClickIgnoresTapsWithinASecondOfTheLastOneThatCounted() {
        val view = View(RuntimeEnvironment.getApplication())
        var clicks = 0
        QBRxUtils.doubleClick(view, object : QBRxUtils.OnEvent {
            override fun onEventClick() {
                clicks++
            }
        })
        view.performClick()
        view.performClick()
        assertEquals(1, clicks)
        ShadowSystemClock.advanceBy(Duration.ofMillis(999))
        view.performClick()
        assertEquals(1, clicks)
        ShadowSystemClock.advanceBy(Duration.ofMillis(1))
        view.performClick()
        assertEquals(2, clicks)
    }
}
