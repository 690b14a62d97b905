/*
 * Maps a product-list HTTP response to a Result for the SDK's HTTP parser: successful responses
 * yield null, failed ones become PaymentException failures. The logic matches the inline handler
 * in getOrderDetail, differing only in the bean type.
 */
package com.taptap.payment.iap.net

import com.taptap.payment.iap.api.bean.ProductDetailListBean
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.bean.TapHttpResponse
import com.taptap.sdk.kit.internal.bean.TapHttpResponseError
import com.taptap.sdk.kit.internal.http.hanlder.ITapHttpResponseHandler
import com.taptap.sdk.kit.internal.json.TapJson
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.serializer
import kotlin.reflect.typeOf

internal class ProductListResponseHandler :
    ITapHttpResponseHandler<ProductDetailListBean> {
    override fun handleResponse(response: TapHttpResponse<JsonObject>?): Result<ProductDetailListBean>? {
        // A null response, or a null success flag, falls to the else branch and becomes
        // INTERNAL_SERVER_ERROR with the message Unknown error.
        return when (response?.success) {
            // successful responses are left to the parser's decoder
            true -> null

            false -> {
                // The error body is decoded as TapHttpResponseError; missing data or a logged
                // decoding exception leaves result null.
                val result = response.data?.let { data ->
                    try {
                        val json = TapJson.json
                        json.decodeFromJsonElement(
                            json.serializersModule.serializer(typeOf<TapHttpResponseError>()),
                            data
                        ) as TapHttpResponseError?
                    } catch (e: Exception) {
                        TapLogger.loge("TapJson", throwable = e)
                        null
                    }
                }
                // Only a decoded error goes to IAPNet.handleFailedResult; otherwise the generic
                // INTERNAL_SERVER_ERROR failure is used.
                result?.let {
                    Result.failure(IAPNet.handleFailedResult(it))
                } ?: Result.failure(
                    PaymentException(
                        ErrorCode.INTERNAL_SERVER_ERROR,
                        "Unknown error"
                    )
                )
            }

            else -> Result.failure(PaymentException(ErrorCode.INTERNAL_SERVER_ERROR, "Unknown error"))
        }
    }

}
