/*
 * Decodes a nullable JsonObject into a PurchaseInternalBean using TapJson's shared configuration.
 * It returns null both for null input and for any decoding exception, so a null result does not
 * say which case occurred. As a function object, it fits any (JsonObject?) ->
 * PurchaseInternalBean? parameter.
 */
package com.taptap.payment.iap.net

import com.taptap.payment.protocol.bean.PurchaseInternalBean
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.json.TapJson
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.serializer

object PurchaseInternalBeanDecoder : (JsonObject?) -> PurchaseInternalBean? {
    override fun invoke(jsonObject: JsonObject?): PurchaseInternalBean? {
        var result: PurchaseInternalBean? = null
        if (jsonObject != null) {
            try {
                val json = TapJson.json
                result = json.decodeFromJsonElement(json.serializersModule.serializer<PurchaseInternalBean>(), jsonObject)
            } catch (e: Exception) {
                TapLogger.loge("TapJson", throwable = e)
            }
        }
        return result
    }

}
