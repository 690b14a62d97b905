/*
 * Resizes a view so that one side fills its parent and the other is derived from the screen's
 * longer side, with orientation choosing which side; it returns without changes when the view is
 * null or the screen size is not positive.
 */
package com.taptap.sdk.moment.wrapper

import android.view.View
import android.view.ViewGroup
import com.taptap.sdk.kit.internal.utils.DeviceUtils
import com.taptap.sdk.kit.internal.utils.getDip
import com.taptap.sdk.moment.model.Orientation

object ViewSizeUtils {

    /** Sizes the view to 60% of the screen's longer side plus 84dp along the orientation's axis. **/
    @JvmStatic
    fun update(view: View?, orientation: Orientation) {
        if (view == null) {
            return
        }
        val context = view.context
        val deviceSize = DeviceUtils.getDeviceSize(context)
        // Using the larger dimension gives the same result whichever way the device is held.
        val screenSize = deviceSize[0].coerceAtLeast(deviceSize[1])
        if (screenSize <= 0) {
            return
        }
        when (orientation) {
            Orientation.LANDSCAPE -> {
                val layoutParams = view.layoutParams
                // For example, a 1920 by 1080 screen gives 1152 pixels plus getDip(84f).
                layoutParams.width = (screenSize * 0.6).toInt() + getDip(84f)
                layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
                view.layoutParams = layoutParams
            }

            Orientation.PORTRAIT -> {
                val layoutParams = view.layoutParams
                layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
                layoutParams.height = (screenSize * 0.6).toInt() + getDip(84f)
                view.layoutParams = layoutParams
            }

            else -> {}
        }
    }
}
