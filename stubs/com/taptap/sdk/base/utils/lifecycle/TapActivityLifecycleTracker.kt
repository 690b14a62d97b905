// Stand-in for the base kit's app lifecycle tracker (com.taptap.sdk.base): counts the app's
// started activities, and tells the callbacks when the app comes to the foreground (0 -> 1) and
// goes to the background (1 -> 0).
package com.taptap.sdk.base.utils.lifecycle

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.util.concurrent.CopyOnWriteArrayList

object TapActivityLifecycleTracker : Application.ActivityLifecycleCallbacks {

    private val callbacks = CopyOnWriteArrayList<TapActivityLifecycleCallbacks>()
    private var started = 0
    private var application: Application? = null

    fun init(application: Application) {
        // A new application resets the count and moves the registration, so a test's fresh
        // application starts in the background.
        if (this.application !== application) {
            this.application?.unregisterActivityLifecycleCallbacks(this)
            started = 0
            this.application = application
            application.registerActivityLifecycleCallbacks(this)
        }
    }

    fun registerActivityLifecycleCallbacks(callback: TapActivityLifecycleCallbacks) {
        callbacks.add(callback)
    }

    fun unregisterActivityLifecycleCallbacks(callback: TapActivityLifecycleCallbacks) {
        callbacks.remove(callback)
    }

    override fun onActivityStarted(activity: Activity) {
        if (started++ == 0) callbacks.forEach { it.onForeground(activity) }
    }

    override fun onActivityStopped(activity: Activity) {
        if (--started == 0) callbacks.forEach { it.onBackground(activity) }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
