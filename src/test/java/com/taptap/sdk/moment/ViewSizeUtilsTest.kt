/*
 * Checks that ViewSizeUtils.update sizes a view from the screen of a fixed 400 by 800 dp mdpi
 * configuration. Landscape sets the width and fills the height, portrait does the reverse, and a
 * screen reporting zero pixels leaves the layout params unchanged.
 */
package com.taptap.sdk.moment

import android.view.View
import android.view.ViewGroup
import com.taptap.sdk.kit.internal.utils.getDip
import com.taptap.sdk.moment.model.Orientation
import com.taptap.sdk.moment.wrapper.ViewSizeUtils
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp-mdpi")
class ViewSizeUtilsTest {

    private val context = RuntimeEnvironment.getApplication()
    /**
     * The 10 by 10 start size lets the second test show that update changed nothing.
     */
    private val view = View(context).apply { layoutParams = ViewGroup.LayoutParams(10, 10) }

    @Test
    fun landscapeSetsTheWidthAndPortraitTheHeight() {
        // 800 × 0.6 = 480 after truncation, plus getDip(84f). The same value is expected as the
        // width in landscape and as the height in portrait.
        val size = (800 * 0.6).toInt() + getDip(84f)
        ViewSizeUtils.update(view, Orientation.LANDSCAPE)
        assertEquals(size to ViewGroup.LayoutParams.MATCH_PARENT, view.layoutParams.width to view.layoutParams.height)
        ViewSizeUtils.update(view, Orientation.PORTRAIT)
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT to size, view.layoutParams.width to view.layoutParams.height)
    }

    @Test
    fun anUnmeasuredScreenLeavesTheViewAlone() {
        // Zeroing both pixel sizes of the application's display metrics makes the screen look
        // unmeasured to update.
        context.resources.displayMetrics.apply { widthPixels = 0; heightPixels = 0 }
        ViewSizeUtils.update(view, Orientation.LANDSCAPE)
        assertEquals(10 to 10, view.layoutParams.width to view.layoutParams.height)
    }
}
