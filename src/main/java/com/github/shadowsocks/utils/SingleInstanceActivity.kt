package com.github.shadowsocks.utils

import android.app.Activity
import java.lang.ref.WeakReference

/** Keeps one instance of each activity running: a second one finishes at once. */
object SingleInstanceActivity {
    private val running = HashMap<Class<*>, WeakReference<Activity>>()

    /** Returns null, and finishes [activity], when another instance of its class still runs. */
    fun a(activity: Activity): Activity? {
        val other = running[activity.javaClass]?.get()
        if (other != null && !other.isDestroyed) {
            activity.finish()
            return null
        }
        running[activity.javaClass] = WeakReference(activity)
        return activity
    }
}
