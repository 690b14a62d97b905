/*
 * Decodes a nullable JSON object into a reified type through the shared TapJson configuration.
 */
package com.taptap.payment.iap.net

import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.json.TapJson

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement

internal inline fun <reified T> JsonObject?.decodeJsonObject(): T? =
    try {
        this?.let {
            TapJson.json.decodeFromJsonElement<T>(it)
        }
    } catch (th: Exception) {
        // Decode failures are logged and yield null, the same as a null receiver.
        TapLogger.loge("TapJson", throwable = th)
        null
    }
