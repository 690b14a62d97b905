package com.taptap.payment.core.net.impl

import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.json.TapJson
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement

// Decodes the response body into T, or null when it is missing or malformed.
internal inline fun <reified T> newPaymentCallParser(): (JsonObject?) -> T? = {
    it?.let { json ->
        try {
            // Reified T lets each call site decode with its own type's serializer.
            TapJson.json.decodeFromJsonElement<T>(json)
        } catch (e: Exception) {
            // Decode errors are logged and swallowed, so callers see only null.
            TapLogger.loge("TapJson", throwable = e)
            null
        }
    }
}
