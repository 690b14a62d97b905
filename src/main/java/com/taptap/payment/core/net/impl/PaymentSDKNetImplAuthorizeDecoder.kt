/*
 * Turns an authorize response body into a TapTapTransaction through the shared TapJson.json
 * instance, resolving the serializer at runtime from the type. A caller sees a null result both
 * for a missing body and for an undecodable one, because the exception is only logged and never
 * rethrown.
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
 * Decodes TapTapTransaction from JSON, like PaymentSDKNetImplCancelDecoder; null input or a
 * decoding Exception yields null.
 */
internal object PaymentSDKNetImplAuthorizeDecoder : (JsonObject?) -> TapTapTransaction? {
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
