// Stand-in for the base kit's device facts (com.taptap.sdk.kit).
package com.taptap.sdk.kit.internal.utils

import android.content.Context
import android.content.res.Resources
import android.os.Build

object DeviceUtils {

    /**
     * The screen's height and width in pixels.
     */
    fun getDeviceSize(context: Context): IntArray {
        val metrics = context.resources.displayMetrics
        return intArrayOf(metrics.heightPixels, metrics.widthPixels)
    }

    fun getDeviceBrand(): String = Build.BRAND ?: ""

    fun getDeviceModel(): String = Build.MODEL ?: ""
}

fun getDip(dp: Float): Int = (dp * Resources.getSystem().displayMetrics.density + 0.5f).toInt()
