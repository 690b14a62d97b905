/*
 * Decodes the provider parameters response into a ProviderParamsListBean. The KType from typeOf is
 * resolved against the serializersModule of TapJson.json, so the bean's serializer is found the
 * same way as in the other response decoders. Null input and any caught Exception both produce
 * null.
 */
package com.taptap.payment.core.net.impl

import com.taptap.payment.protocol.bean.ProviderParamsListBean
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.json.TapJson
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.serializer
import kotlin.reflect.typeOf

internal object PaymentSDKNetImplProviderParamsDecoder : (JsonObject?) -> ProviderParamsListBean? {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(it: JsonObject?): ProviderParamsListBean? {
        if (it == null) return null
        return try {
            val json = TapJson.json
            json.decodeFromJsonElement(
                json.serializersModule.serializer(typeOf<ProviderParamsListBean>()) as KSerializer<ProviderParamsListBean>,
                it
            )
        } catch (e: Exception) {
            TapLogger.loge("TapJson", throwable = e)
            null
        }
    }
}
