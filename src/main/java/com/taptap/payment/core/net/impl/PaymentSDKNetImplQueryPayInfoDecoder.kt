/*
 * Decodes a pay-info query response into QueryPayInfoResponseBean with the shared TapJson.json. A
 * null result covers two cases, a null JsonObject and a decode Exception, and only the second is
 * logged; a caller needing the distinction must check the input itself.
 */
package com.taptap.payment.core.net.impl

import com.taptap.payment.core.net.bean.QueryPayInfoResponseBean
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.json.TapJson
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.serializer
import kotlin.reflect.typeOf

internal object PaymentSDKNetImplQueryPayInfoDecoder : (JsonObject?) -> QueryPayInfoResponseBean? {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(it: JsonObject?): QueryPayInfoResponseBean? {
        if (it == null) return null
        return try {
            val json = TapJson.json
            json.decodeFromJsonElement(
                json.serializersModule.serializer(typeOf<QueryPayInfoResponseBean>()) as KSerializer<QueryPayInfoResponseBean>,
                it
            )
        } catch (e: Exception) {
            TapLogger.loge("TapJson", throwable = e)
            null
        }
    }
}
