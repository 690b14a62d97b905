// Stand-in for the base kit's language setting (com.taptap.sdk.kit): no language is chosen
// apart from the system's, so the context stays as it is.
package com.taptap.sdk.kit.internal.utils.localize

import android.content.Context

object TapLocalizeUtil {

    fun wrapperContext(context: Context): Context = context
}
