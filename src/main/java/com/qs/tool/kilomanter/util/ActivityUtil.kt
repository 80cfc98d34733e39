package com.qs.tool.kilomanter.util

import android.app.Activity

/** The app's open screens (each BaseQBActivity adds itself while it lives), so they can all be closed at once. */
class ActivityUtil private constructor() {
    private val activities = ArrayList<Activity>()

    fun addActivity(activity: Activity) {
        activities.add(activity)
    }

    fun removeActivity(activity: Activity) {
        activities.remove(activity)
    }

    /** Finishes every open screen, which closes the app. */
    fun popAllActivity() {
        // Iterates a copy, so a removeActivity call made while screens finish cannot disturb the
        // loop.
        for (activity in ArrayList(activities)) activity.finish()
        // Cleared at once, without waiting for each screen to be destroyed.
        activities.clear()
    }

    companion object {
        private val instance = ActivityUtil()

        @JvmStatic
        fun getInstance() = instance
    }
}
