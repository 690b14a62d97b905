/*
 * Maps a failed order-creation HTTP response to a Result.failure and gives no Result for a
 * successful one. The response's success flag picks the branch. On failure, the data object is
 * decoded as a TapHttpResponseError and passed to IAPNet.handleFailedResult. A missing or
 * undecodable body falls back to a generic INTERNAL_SERVER_ERROR.
 */
package com.taptap.payment.iap.net

import com.taptap.payment.protocol.bean.PurchaseInternalBean
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.bean.TapHttpResponse
import com.taptap.sdk.kit.internal.bean.TapHttpResponseError
import com.taptap.sdk.kit.internal.http.hanlder.ITapHttpResponseHandler
import com.taptap.sdk.kit.internal.json.TapJson
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.serializer

class CreateOrderResponseHandler : ITapHttpResponseHandler<PurchaseInternalBean> {

    override fun handleResponse(response: TapHttpResponse<JsonObject>?): Result<PurchaseInternalBean>? {
        // A null response also makes this null, so it takes the else branch.
        return when (response?.success) {
            true -> {
                // do nothing
                null
            }

            false -> {
                var errorData: TapHttpResponseError? = null
                val data = response.data
                if (data != null) {
                    try {
                        val json = TapJson.json
                        errorData = json.decodeFromJsonElement(json.serializersModule.serializer<TapHttpResponseError>(), data)
                    } catch (e: Exception) {
                        // A malformed error body is only logged under the TapJson tag. errorData
                        // then stays null, and the generic failure below is returned.
                        TapLogger.loge("TapJson", throwable = e)
                    }
                }
                if (errorData != null) {
                    // Result is covariant in its type, so Result<Nothing> fits the declared
                    // Result<PurchaseInternalBean>.
                    Result.failure<Nothing>(IAPNet.handleFailedResult(errorData))
                } else {
                    Result.failure<Nothing>(PaymentException(ErrorCode.INTERNAL_SERVER_ERROR, "Unknown error"))
                }
            }

            else -> {
                Result.failure<Nothing>(PaymentException(ErrorCode.INTERNAL_SERVER_ERROR, "Unknown error"))
            }
        }
    }
}
