/*
 * Maps failed HTTP responses for the unfinished-order list to a Result.failure and returns null
 * for successful ones. A false success flag triggers decoding the data object as
 * TapHttpResponseError. When that succeeds, IAPNet.handleFailedResult supplies the failure. A null
 * data object, a decode exception, or a null response each yield
 * PaymentException(INTERNAL_SERVER_ERROR, "Unknown error").
 */
package com.taptap.payment.iap.net

import com.taptap.payment.checkout.net.bean.UnfinishedOrderListBean
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.bean.TapHttpResponse
import com.taptap.sdk.kit.internal.bean.TapHttpResponseError
import com.taptap.sdk.kit.internal.http.hanlder.ITapHttpResponseHandler
import com.taptap.sdk.kit.internal.json.TapJson
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.serializer

class UnfinishedOrderListResponseHandler : ITapHttpResponseHandler<UnfinishedOrderListBean> {

    override fun handleResponse(response: TapHttpResponse<JsonObject>?): Result<UnfinishedOrderListBean>? {
        // Only an explicit true or false reaches the first two branches. A null response takes
        // else.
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
                        // Logging here replaces propagation. For example, success=false with a
                        // non-error-shaped data object ends in the "Unknown error" failure.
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
