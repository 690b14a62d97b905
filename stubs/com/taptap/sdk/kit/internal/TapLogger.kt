// Stand-in for the base kit's logger (com.taptap.sdk.kit): writes to android.util.Log.
package com.taptap.sdk.kit.internal

import android.util.Log

object TapLogger {

    fun logd(tag: String, msg: String?) {
        Log.d(tag, msg ?: "")
    }

    fun loge(tag: String, msg: String? = null, throwable: Throwable? = null) {
        Log.e(tag, msg ?: "", throwable)
    }
}
