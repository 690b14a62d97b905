/*
 * Inspects the raw confirm response before parsing and decides whether it is already a failure. A
 * response flagged successful yields null, so no Result is produced here. A response flagged as
 * failed has its data decoded as a TapHttpResponseError and turned into an exception by the owning
 * PaymentSDKNetImpl. Anything unusable becomes a generic INTERNAL_SERVER_ERROR.
 */
package com.taptap.payment.core.net.impl

import com.taptap.payment.protocol.bean.TapTapTransaction
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.bean.TapHttpResponse
import com.taptap.sdk.kit.internal.bean.TapHttpResponseError
import com.taptap.sdk.kit.internal.http.hanlder.ITapHttpResponseHandler
import com.taptap.sdk.kit.internal.json.TapJson
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement

internal class ConfirmPaidResponseHandler(
    private val owner: PaymentSDKNetImpl,
) : ITapHttpResponseHandler<TapTapTransaction> {
    override fun handleResponse(response: TapHttpResponse<JsonObject>?): Result<TapTapTransaction>? =
        when (response?.success) {
            true -> {
                null
            }

            false -> {
                // If the error body fails to decode, the exception is logged and treated like a
                // missing body, so it falls through to the generic error below.
                val resultError = response.data?.let { data ->
                    try {
                        TapJson.json.decodeFromJsonElement<TapHttpResponseError>(data)
                    } catch (e: Exception) {
                        TapLogger.loge("TapJson", throwable = e)
                        null
                    }
                }
                resultError?.let {
                    // The owner's handleFailedResult turns the decoded server error into the
                    // Throwable wrapped here.
                    Result.failure(owner.handleFailedResult(it))
                }
                    ?: run { Result.failure(
                        PaymentException(
                            ErrorCode.INTERNAL_SERVER_ERROR,
                            "Unknown error"
                        )
                    ) }
            }

            else -> {
                // A null response, or one whose success flag is null, gets the same generic error
                // as an undecodable failure.
                Result.failure(
                    PaymentException(
                        ErrorCode.INTERNAL_SERVER_ERROR,
                        "Unknown error"
                    )
                )
            }
        }

}
