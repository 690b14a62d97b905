// Stand-in for the base kit's JSON settings (com.taptap.sdk.kit), on kotlinx.serialization.
package com.taptap.sdk.kit.internal.json

import com.taptap.sdk.kit.internal.TapLogger
import kotlinx.serialization.json.Json

object TapJson {

    val json = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
        explicitNulls = false
    }

    /**
     * Null for a null string, or one that does not decode (logged).
     */
    inline fun <reified T> decodeFromString(string: String?): T? =
        try {
            string?.let { json.decodeFromString<T>(it) }
        } catch (e: Exception) {
            TapLogger.loge("TapJson", throwable = e)
            null
        }

    inline fun <reified T> encodeToString(value: T): String = json.encodeToString(value)
}
