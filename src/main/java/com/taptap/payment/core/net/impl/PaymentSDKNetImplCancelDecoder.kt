/*
 * Decodes a cancel response body into a TapTapTransaction with the shared TapJson.json
 * configuration. The serializer is looked up from typeOf at runtime and then cast, because
 * serializer(KType) returns an untyped KSerializer; the @Suppress only hides that warning.
 * Exceptions are caught, but Errors still propagate.
 */
package com.taptap.payment.core.net.impl

import com.taptap.payment.protocol.bean.TapTapTransaction
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.json.TapJson
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.serializer
import kotlin.reflect.typeOf

/**
 * Same decoding as PaymentSDKNetImplRefundDecoder: TapTapTransaction from JSON, with null input
 * or any caught Exception mapped to null.
 */
internal object PaymentSDKNetImplCancelDecoder : (JsonObject?) -> TapTapTransaction? {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(it: JsonObject?): TapTapTransaction? {
        if (it == null) return null
        return try {
            val json = TapJson.json
            json.decodeFromJsonElement(
                json.serializersModule.serializer(typeOf<TapTapTransaction>()) as KSerializer<TapTapTransaction>,
                it
            )
        } catch (e: Exception) {
            TapLogger.loge("TapJson", throwable = e)
            null
        }
    }
}
