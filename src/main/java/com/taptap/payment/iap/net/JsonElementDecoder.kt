/*
 * Decodes a nullable JsonObject through the shared TapJson instance and the JsonElement
 * serializer. It returns null when the input is null or decoding throws. Because it is an object
 * implementing (JsonObject?) -> JsonElement?, it can be passed wherever such a function is
 * expected.
 */
package com.taptap.payment.iap.net

import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.json.TapJson
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.serializer

object JsonElementDecoder : (JsonObject?) -> JsonElement? {

    override fun invoke(jsonObject: JsonObject?): JsonElement? {
        var result: JsonElement? = null
        if (jsonObject != null) {
            try {
                val json = TapJson.json
                result = json.decodeFromJsonElement(json.serializersModule.serializer<JsonElement>(), jsonObject)
            } catch (e: Exception) {
                TapLogger.loge("TapJson", throwable = e)
            }
        }
        return result
    }
}
