// Stand-in for the base kit's app lifecycle listener (com.taptap.sdk.base).
package com.taptap.sdk.base.utils.lifecycle

import android.content.Context

interface TapActivityLifecycleCallbacks {

    fun onForeground(context: Context) {}

    fun onBackground(context: Context) {}
}
