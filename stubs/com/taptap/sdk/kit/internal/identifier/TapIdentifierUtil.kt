// Stand-in for the base kit's device id (com.taptap.sdk.kit): a random id kept in the app's
// preferences.
package com.taptap.sdk.kit.internal.identifier

import android.content.Context
import java.util.UUID

object TapIdentifierUtil {

    @Synchronized
    fun getDeviceId(context: Context): String {
        val preferences = context.getSharedPreferences("tap_identifier", Context.MODE_PRIVATE)
        return preferences.getString("device_id", null)
            ?: UUID.randomUUID().toString().also { preferences.edit().putString("device_id", it).apply() }
    }
}
