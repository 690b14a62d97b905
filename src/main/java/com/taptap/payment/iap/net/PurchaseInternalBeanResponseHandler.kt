/*
 * Handles HTTP responses meant to carry a PurchaseInternalBean, but only the failure side.
 * success=true gives null. success=false decodes data as TapHttpResponseError and wraps
 * IAPNet.handleFailedResult's throwable in Result.failure. A null response, or an error body that
 * is null or fails to decode, becomes PaymentException(INTERNAL_SERVER_ERROR, "Unknown error").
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

class PurchaseInternalBeanResponseHandler : ITapHttpResponseHandler<PurchaseInternalBean> {

    override fun handleResponse(response: TapHttpResponse<JsonObject>?): Result<PurchaseInternalBean>? {
        // A null response leaves response?.success null and falls to else.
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
                        // The exception is logged, not rethrown, so errorData remains null and the
                        // next check picks the generic error.
                        TapLogger.loge("TapJson", throwable = e)
                    }
                }
                if (errorData != null) {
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
