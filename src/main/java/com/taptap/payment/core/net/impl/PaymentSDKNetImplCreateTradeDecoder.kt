/*
 * Decodes a create-trade response body into CreateTradeResponseBean using the shared TapJson.json,
 * and returns null for a null body. Any Exception thrown while decoding is logged under the
 * "TapJson" tag and also becomes null, so callers cannot tell the two cases apart from the result.
 */
package com.taptap.payment.core.net.impl

import com.taptap.payment.core.net.bean.CreateTradeResponseBean
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.json.TapJson
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.serializer
import kotlin.reflect.typeOf

internal object PaymentSDKNetImplCreateTradeDecoder : (JsonObject?) -> CreateTradeResponseBean? {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(it: JsonObject?): CreateTradeResponseBean? {
        if (it == null) return null
        return try {
            val json = TapJson.json
            json.decodeFromJsonElement(
                json.serializersModule.serializer(typeOf<CreateTradeResponseBean>()) as KSerializer<CreateTradeResponseBean>,
                it
            )
        } catch (e: Exception) {
            TapLogger.loge("TapJson", throwable = e)
            null
        }
    }
}
