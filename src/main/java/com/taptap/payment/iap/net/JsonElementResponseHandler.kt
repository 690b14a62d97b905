/*
 * Turns a failed HTTP response into a Result.failure typed for JsonElement and produces nothing
 * for a successful one. On failure, the error body is decoded as TapHttpResponseError and handed
 * to IAPNet.handleFailedResult. Absent or unreadable error data, and a null response, all become
 * PaymentException(INTERNAL_SERVER_ERROR, "Unknown error").
 */
package com.taptap.payment.iap.net

import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.bean.TapHttpResponse
import com.taptap.sdk.kit.internal.bean.TapHttpResponseError
import com.taptap.sdk.kit.internal.http.hanlder.ITapHttpResponseHandler
import com.taptap.sdk.kit.internal.json.TapJson
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.serializer

class JsonElementResponseHandler : ITapHttpResponseHandler<JsonElement> {

    override fun handleResponse(response: TapHttpResponse<JsonObject>?): Result<JsonElement>? {
        // A null response, or one whose success is not true or false, reaches the else branch.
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
                        // Decoding errors are swallowed after logging. For example, success=false
                        // with data lacking the error fields ends at the generic failure below.
                        TapLogger.loge("TapJson", throwable = e)
                    }
                }
                if (errorData != null) {
                    // Whatever IAPNet.handleFailedResult returns must be a Throwable, since
                    // Result.failure requires one.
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
