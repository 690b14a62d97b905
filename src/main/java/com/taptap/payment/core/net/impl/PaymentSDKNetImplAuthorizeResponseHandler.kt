/*
 * Turns a failed authorize HTTP response into a failed Result, decoding its body as
 * TapHttpResponseError and letting paymentSDKNetImpl.handleFailedResult build the exception. A
 * null response, a null body and an undecodable body all end in the same generic
 * INTERNAL_SERVER_ERROR failure with "Unknown error".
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
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.serializer
import kotlin.reflect.typeOf

internal class PaymentSDKNetImplAuthorizeResponseHandler(val paymentSDKNetImpl: PaymentSDKNetImpl) :
    ITapHttpResponseHandler<TapTapTransaction> {
    /**
     * serializer(KType) returns an untyped KSerializer, so the cast to
     * KSerializer<TapHttpResponseError> is needed for a typed decode; the annotation only silences
     * that warning.
     */
    @Suppress("UNCHECKED_CAST")
    override fun handleResponse(response: TapHttpResponse<JsonObject>?): Result<TapTapTransaction>? {
        // A successful response yields no result here
        if (response?.success == true) {
            return null
        }
        // A null response has a null success flag, so it skips both branches and reaches the
        // generic failure at the end.
        if (response?.success == false) {
            var resultErrorData: TapHttpResponseError? = null
            val data = response?.data
            if (data != null) {
                try {
                    val json = TapJson.json
                    resultErrorData = json.decodeFromJsonElement(
                        json.serializersModule.serializer(typeOf<TapHttpResponseError>()) as KSerializer<TapHttpResponseError>,
                        data
                    )
                } catch (e: Exception) {
                    // A malformed error body is only logged; resultErrorData stays null and the
                    // generic failure below is returned instead.
                    TapLogger.loge("TapJson", throwable = e)
                }
            }
            resultErrorData?.let {
                return Result.failure(paymentSDKNetImpl.handleFailedResult(it))
            } ?: return Result.failure(
                PaymentException(
                    ErrorCode.INTERNAL_SERVER_ERROR,
                    "Unknown error"
                )
            )
        }
        return Result.failure(
            PaymentException(
                ErrorCode.INTERNAL_SERVER_ERROR,
                "Unknown error"
            )
        )
    }
}
