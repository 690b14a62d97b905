// Stand-in for the base kit's entry (com.taptap.sdk.kit): the host's start hands in the app's
// context, and the kit starts watching the app's activities.
package com.taptap.sdk.kit.internal

import android.app.Application
import android.content.Context
import com.taptap.sdk.base.utils.lifecycle.TapActivityLifecycleTracker

object TapTapKit {

    private lateinit var context: Context

    fun init(context: Context) {
        this.context = context.applicationContext
        TapActivityLifecycleTracker.init(this.context as Application)
    }

    fun getContext(): Context = context
}
