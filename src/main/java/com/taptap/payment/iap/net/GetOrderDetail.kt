/*
 * Fetches one order by id over HTTP and accepts it only when its state is PAID or COMPLETED. A
 * per-call response handler turns unsuccessful or missing responses into PaymentException
 * failures, while the parser's decoder builds a PurchaseInternalBean from successful JSON. The
 * HTTP result is then folded by order state into success, ORDER_NOT_APPROVED or
 * ORDER_VERIFY_ERROR. The whole request runs inside IAPNet.retry, which is given
 * ORDER_NOT_APPROVED, the same code used for the unpaid and unknown states.
 */
package com.taptap.payment.iap.net

import com.taptap.payment.protocol.bean.PurchaseInternalBean
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.bean.TapHttpResponse
import com.taptap.sdk.kit.internal.bean.TapHttpResponseError
import com.taptap.sdk.kit.internal.http.call.TapHttpCall
import com.taptap.sdk.kit.internal.http.hanlder.ITapHttpResponseHandler
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpParser
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpRetry
import com.taptap.sdk.kit.internal.json.TapJson
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.serializer
import kotlin.reflect.typeOf

/**
 * Queries the detail of [orderId] and fails unless the order has been paid.
 */
suspend fun getOrderDetail(orderId: String): Result<PurchaseInternalBean> {
    // The request, handler and parser are all built inside the block, so each run of it issues a
    // fresh GET with order_id as a query parameter.
    return IAPNet.retry(ErrorCode.ORDER_NOT_APPROVED) {
        val param = IAPNet.httpClient.get(IAPHttpUrlPath.ORDER_GET)
            .addQuery("order_id", orderId)
        val responseHandler = object : ITapHttpResponseHandler<PurchaseInternalBean> {
            override fun handleResponse(response: TapHttpResponse<JsonObject>?): Result<PurchaseInternalBean>? {
                // A null response, or one whose success flag is null, falls to the else branch and
                // becomes INTERNAL_SERVER_ERROR with the message Unknown error.
                return when (response?.success) {
                    // successful responses are left to the parser's decoder
                    true -> null

                    false -> {
                        // The failure body is decoded as TapHttpResponseError; missing data or a
                        // decoding exception, which is logged, leaves result null.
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
                        // Only a decoded error reaches IAPNet.handleFailedResult to build the
                        // exception; otherwise the generic INTERNAL_SERVER_ERROR failure is
                        // returned.
                        result?.let {
                            Result.failure(IAPNet.handleFailedResult(it))
                        } ?: Result.failure(
                            PaymentException(
                                ErrorCode.INTERNAL_SERVER_ERROR,
                                "Unknown error"
                            )
                        )
                    }

                    else -> Result.failure(
                        PaymentException(
                            ErrorCode.INTERNAL_SERVER_ERROR,
                            "Unknown error"
                        )
                    )
                }
            }
        }

        // Decodes a successful body the same way CreateOrderDecoder does, giving null for a null
        // body or a failed decode.
        val parser = TapHttpParser.SdkDefaultParser(responseHandler) { t: JsonObject? ->
            t?.let {
                try {
                    val json = TapJson.json
                    json.decodeFromJsonElement(
                        json.serializersModule.serializer(typeOf<PurchaseInternalBean>()),
                        it
                    ) as PurchaseInternalBean?
                } catch (e: Exception) {
                    TapLogger.loge("TapJson", throwable = e)
                    null
                }
            }
        }
        // Failures from the call pass through unchanged; only a decoded order is checked against
        // its state.
        TapHttpCall(param, parser, TapHttpRetry.NoneRetry()).enqueueResult().fold(
            onSuccess = {
                when (it.state) {
                    PurchaseInternalBean.State.PAID,
                    PurchaseInternalBean.State.COMPLETED,
                        -> Result.success(it)

                    // UNKNOWN and PAYMENT_PENDING give ORDER_NOT_APPROVED; every other state that
                    // is not PAID or COMPLETED gives ORDER_VERIFY_ERROR with the state's code
                    // appended to the message.
                    PurchaseInternalBean.State.UNKNOWN,
                    PurchaseInternalBean.State.PAYMENT_PENDING,
                        -> Result.failure(
                        PaymentException(
                            ErrorCode.ORDER_NOT_APPROVED, "Confirm Purchase didn't Pay "
                        )
                    )

                    else -> Result.failure(
                        PaymentException(
                            ErrorCode.ORDER_VERIFY_ERROR,
                            "Confirm Purchase status error, status:" + it.state.code
                        )
                    )
                }
            },
            onFailure = { Result.failure(it) }
        )
    }
}
