/*
 * Decodes a refund response body into a TapTapTransaction, the same type the authorize and cancel
 * decoders produce, using the shared TapJson.json. A null body returns null straight away, and any
 * Exception from decoding is logged under "TapJson" and also yields null rather than propagating.
 */
package com.taptap.payment.core.net.impl

import com.taptap.payment.protocol.bean.TapTapTransaction
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.json.TapJson
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.serializer
import kotlin.reflect.typeOf

internal object PaymentSDKNetImplRefundDecoder : (JsonObject?) -> TapTapTransaction? {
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
