/*
 * Decodes a JSON object into PurchaseInternalBean using the serializer found in the shared TapJson
 * module, returning null for null input.
 */
package com.taptap.payment.iap.net

import com.taptap.payment.protocol.bean.PurchaseInternalBean
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.json.TapJson
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.serializer
import kotlin.reflect.typeOf

internal object CreateOrderDecoder : (JsonObject?) -> PurchaseInternalBean? {
    override fun invoke(data: JsonObject?): PurchaseInternalBean? {
        if (null == data) return null
        // A decoding exception is logged under the TapJson tag and turned into null instead of
        // propagating.
        return try {
            val json = TapJson.json
            json.decodeFromJsonElement(
                json.serializersModule.serializer(typeOf<PurchaseInternalBean>()),
                data
            ) as PurchaseInternalBean?
        } catch (e: Exception) {
            TapLogger.loge("TapJson", throwable = e)
            null
        }
    }
}
