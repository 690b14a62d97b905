/*
 * Turns a TapHttp response into a payment result only when the call did not succeed. Successful
 * responses yield null. Failed ones are decoded into a server error and mapped through
 * IAPNet.handleFailedResult into a failure.
 */
package com.taptap.payment.iap.net

import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.bean.TapHttpResponse
import com.taptap.sdk.kit.internal.bean.TapHttpResponseError
import com.taptap.sdk.kit.internal.http.hanlder.ITapHttpResponseHandler
import com.taptap.sdk.kit.internal.json.TapJson

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement

class PaymentCallResponseHandler<T> : ITapHttpResponseHandler<T> {

    override fun handleResponse(response: TapHttpResponse<JsonObject>?): Result<T>? {
        if (response?.success == true) {
            return null
        } else if (response?.success == false) {
            // The failure body is read as TapHttpResponseError. A null body, or one that fails to
            // decode, falls through to the generic error below.
            val json = response.data
            val error =
                try {
                    json?.let { TapJson.json.decodeFromJsonElement<TapHttpResponseError>(it) }
                } catch (th: Exception) {
                    TapLogger.loge("TapJson", throwable = th)
                    null
                }
            return if (error != null) {
                Result.failure(IAPNet.handleFailedResult(error))
            } else {
                Result.failure(
                    PaymentException(
                        ErrorCode.INTERNAL_SERVER_ERROR,
                        "Unknown error"
                    )
                )
            }
        } else {
            // A null response, where success is neither true nor false, is reported as
            // INTERNAL_SERVER_ERROR.
            return Result.failure(
                PaymentException(
                    ErrorCode.INTERNAL_SERVER_ERROR,
                    "Unknown error"
                )
            )
        }
    }
}
