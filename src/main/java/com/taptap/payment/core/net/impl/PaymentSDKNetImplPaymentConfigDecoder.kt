/*
 * Decodes the payment configuration response into PaymentConfigBean through the shared
 * TapJson.json, so whatever settings that instance carries apply here too. A null body returns
 * null at once; a decoding Exception is logged with its stack and likewise returns null, while
 * Errors are not caught.
 */
package com.taptap.payment.core.net.impl

import com.taptap.payment.core.net.bean.PaymentConfigBean
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.json.TapJson
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.serializer
import kotlin.reflect.typeOf

internal object PaymentSDKNetImplPaymentConfigDecoder : (JsonObject?) -> PaymentConfigBean? {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(it: JsonObject?): PaymentConfigBean? {
        if (it == null) return null
        return try {
            val json = TapJson.json
            json.decodeFromJsonElement(
                json.serializersModule.serializer(typeOf<PaymentConfigBean>()) as KSerializer<PaymentConfigBean>,
                it
            )
        } catch (e: Exception) {
            TapLogger.loge("TapJson", throwable = e)
            null
        }
    }
}
