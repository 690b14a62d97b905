/*
 * Decodes a JSON object into ProductDetailListBean with the shared TapJson serializers module, in
 * the same way CreateOrderDecoder handles orders.
 */
package com.taptap.payment.iap.net

import com.taptap.payment.iap.api.bean.ProductDetailListBean
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.json.TapJson
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.serializer
import kotlin.reflect.typeOf

internal object ProductListDecoder : (JsonObject?) -> ProductDetailListBean? {
    override fun invoke(data: JsonObject?): ProductDetailListBean? {
        // Null input returns null without decoding; a decoding exception is logged and also
        // returns null, so callers never see it thrown.
        data ?: return null
        return try {
            val json = TapJson.json
            json.decodeFromJsonElement(
                json.serializersModule.serializer(typeOf<ProductDetailListBean>()),
                data
            ) as ProductDetailListBean?
        } catch (e: Exception) {
            TapLogger.loge("TapJson", throwable = e)
            null
        }
    }
}
