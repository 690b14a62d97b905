package com.taptap.payment.iap.net

import com.taptap.payment.checkout.net.bean.UnfinishedOrderListBean
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.json.TapJson
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.serializer

/**
 * Decodes a nullable JsonObject into an UnfinishedOrderListBean via TapJson's shared Json instance
 * and the bean's serializer. Null input gives null. A decoding exception is logged under the
 * TapJson tag and also gives null. The object can be passed wherever a (JsonObject?) ->
 * UnfinishedOrderListBean? function is expected.
 */
object UnfinishedOrderListDecoder : (JsonObject?) -> UnfinishedOrderListBean? {
    override fun invoke(jsonObject: JsonObject?): UnfinishedOrderListBean? {
        var result: UnfinishedOrderListBean? = null
        if (jsonObject != null) {
            try {
                val json = TapJson.json
                result = json.decodeFromJsonElement(json.serializersModule.serializer<UnfinishedOrderListBean>(), jsonObject)
            } catch (e: Exception) {
                TapLogger.loge("TapJson", throwable = e)
            }
        }
        return result
    }

}
