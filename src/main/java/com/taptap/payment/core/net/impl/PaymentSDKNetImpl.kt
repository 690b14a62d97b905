/*
 * Sends the payment SDK's checkout requests through one shared TapHttp client and returns each
 * answer as a Result. Each operation builds either a GET param or a JSON POST param with an
 * org.json body, then turns it into a call with newPaymentCall and awaits it with enqueueResult.
 * newPaymentCall pairs a response handler with newPaymentCallParser for type T. The handler turns
 * failed responses into PaymentException values, using handleFailedResult to map the server's
 * error strings. authorize and confirmPaid run their calls inside retry, keyed on
 * ORDER_NOT_APPROVED, and confirmPaid also bounds its whole retry run with a timeout.
 */
package com.taptap.payment.core.net.impl

import android.text.TextUtils
import com.taptap.payment.core.api.bean.TapTapQueryInfoRequestBean
import com.taptap.payment.core.net.IPaymentNetExternal
import com.taptap.payment.core.net.bean.CreateTradeRequestBean
import com.taptap.payment.core.net.bean.CreateTradeResponseBean
import com.taptap.payment.core.net.bean.PaymentConfigBean
import com.taptap.payment.core.net.bean.QueryPayInfoResponseBean
import com.taptap.payment.protocol.bean.ProviderParamsListBean
import com.taptap.payment.protocol.bean.TapTapTransaction
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.bean.TapHttpResponse
import com.taptap.sdk.kit.internal.bean.TapHttpResponseError
import com.taptap.sdk.kit.internal.http.TapHttp
import com.taptap.sdk.kit.internal.http.call.TapHttpCall
import com.taptap.sdk.kit.internal.http.hanlder.ITapHttpResponseHandler
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpParser
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpRetry
import com.taptap.sdk.kit.internal.http.param.AbsTapHttpParam
import com.taptap.sdk.kit.internal.json.TapJson
import kotlin.LazyThreadSafetyMode
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import org.json.JSONObject

/**
 * Payment SDK Net Implementation
 */
internal class PaymentSDKNetImpl : IPaymentNetExternal {

    /**
     * Built once, under a lock, on first use.
     */
    internal val httpClient: TapHttp by lazy {
        // Every request method in this class goes through this one client, so all checkout
        // endpoints share its configuration.
        TapHttpClientFactory()
    }

    /**
     * A GET with no body; the response data is mapped to PaymentConfigBean by the parser that
     * newPaymentCall picks for that type.
     */
    override suspend fun getPaymentConfig(): Result<PaymentConfigBean> {
        return httpClient.get(
            api = "/checkout/v1/payments-config"
        ).newPaymentCall<PaymentConfigBean>().enqueueResult()
    }

    override suspend fun getProviderParams(): Result<ProviderParamsListBean> {
        return httpClient.get(
            api = "/checkout/v1/params"
        ).newPaymentCall<ProviderParamsListBean>().enqueueResult()
    }

    /**
     * Posts the trade as a JSON body; merchant_id, description and extra fall back to empty
     * strings so those keys are always sent, while the other optional fields are only added when
     * they have content.
     */
    override suspend fun createTrade(createTradeRequestBean: CreateTradeRequestBean): Result<CreateTradeResponseBean> {
        val param = httpClient.postJson(
            api = "/checkout/v1/create"
        )

        val json = JSONObject().apply {
            put("merchant_id", createTradeRequestBean.merchantId ?: "")
            put("reference_order_id", createTradeRequestBean.referenceOrderId)
            put("type", createTradeRequestBean.type.name)
            put("method", createTradeRequestBean.method)
            put("method_type", createTradeRequestBean.methodType)
            put(
                "price",
                try {
                    // Price is encoded with TapJson and then parsed again into a JSONObject, so it
                    // nests in the body as an object rather than as a quoted string.
                    JSONObject(TapJson.json.encodeToString(createTradeRequestBean.price))
                } catch (e: Exception) {
                    TapLogger.loge("TapJson", throwable = e)
                    // If encoding or parsing fails, null is put, and org.json's put with a null
                    // value removes the key, so the trade is sent without a price.
                    null
                }
            )
            put("description", createTradeRequestBean.description ?: "")
            put("extra", createTradeRequestBean.extra ?: "")
            // TextUtils.isEmpty is true for both null and "", so these keys are left out unless
            // they hold text.
            if (!TextUtils.isEmpty(createTradeRequestBean.methodHash)) {
                put("method_hash", createTradeRequestBean.methodHash)
            }
            if (!TextUtils.isEmpty(createTradeRequestBean.deviceData)) {
                put("device_data", createTradeRequestBean.deviceData)
            }
            if (!TextUtils.isEmpty(createTradeRequestBean.paramsReturnUrl)) {
                put("params_return_url", createTradeRequestBean.paramsReturnUrl)
            }
        }
        return param.addBody(json).newPaymentCall<CreateTradeResponseBean>().enqueueResult()
    }


    /**
     * The request is built inside the block, so each attempt that retry runs gets its own param
     * and body.
     */
    override suspend fun authorize(
        transactionId: String,
        paymentNonce: String
    ): Result<TapTapTransaction> =
        retry(
            ErrorCode.ORDER_NOT_APPROVED
        ) {
            val authorizeRequest = httpClient.postJson(
                api = "/checkout/v1/authorize"
            )

            val json = JSONObject().apply {
                put("transaction_id", transactionId)
                // The nonce travels under the key params_nonce.
                put("params_nonce", paymentNonce)
            }
            authorizeRequest.addBody(json).newPaymentCall<TapTapTransaction>().enqueueResult()
        }

    override suspend fun confirmPaid(
        merchantId: String?,
        transactionId: String?,
        referenceOrderId: String?,
        totalTimeout: Long
    ): Result<TapTapTransaction> {
        // At least one identifier is required; if both are null, the call fails at once with
        // PAYMENT_PARAMS_ERROR and sends nothing. Blank but non-null strings still pass this
        // check.
        if (transactionId == null && referenceOrderId == null) {
            return Result.failure(
                PaymentException(
                    ErrorCode.PAYMENT_PARAMS_ERROR,
                    "Confirm Purchase transactionId and referenceOrderId is null"
                )
            )
        }
        // The timeout, in milliseconds, covers the whole retry run and not each attempt. For
        // example, with totalTimeout 10000, any attempt still running after 10 s is cancelled and
        // the block yields null.
        val orderRes = withTimeoutOrNull(totalTimeout) {
            // The qualified receiver makes retry resolve against this instance rather than against
            // the CoroutineScope receiver of the timeout block.
            this@PaymentSDKNetImpl.retry(
                ErrorCode.ORDER_NOT_APPROVED
            ) {
                confirmPaidCall(merchantId, transactionId, referenceOrderId)
            }
        }
        // A null here means the timeout elapsed, which is reported as ORDER_VERIFY_ERROR instead
        // of a network error.
        return orderRes ?: Result.failure(
            PaymentException(
                ErrorCode.ORDER_VERIFY_ERROR,
                "Confirm Purchase timeout"
            )
        )
    }

    /**
     * Only non-blank identifiers are sent, so if all three are blank, the body is an empty JSON
     * object and nothing stops the call from being sent.
     */
    override suspend fun cancel(
        merchantId: String?,
        transactionId: String?,
        referenceOrderId: String?
    ): Result<TapTapTransaction> {
        val option = httpClient.postJson(
            api = "/checkout/v1/cancel"
        )

        val body = JSONObject().apply {
            if (!merchantId.isNullOrBlank()) {
                put("merchant_id", merchantId)
            }
            if (!transactionId.isNullOrBlank()) {
                put("transaction_id", transactionId)
            }
            if (!referenceOrderId.isNullOrBlank()) {
                put("reference_order_id", referenceOrderId)
            }
        }
        return option.addBody(body).newPaymentCall<TapTapTransaction>().enqueueResult()
    }

    /**
     * Same body rules as cancel; only the endpoint differs.
     */
    override suspend fun refund(
        merchantId: String?,
        transactionId: String?,
        referenceOrderId: String?
    ): Result<TapTapTransaction> {
        val option = httpClient.postJson(
            api = "/checkout/v1/refund"
        )
        val body = JSONObject().apply {
            if (!merchantId.isNullOrBlank()) {
                put("merchant_id", merchantId)
            }
            if (!transactionId.isNullOrBlank()) {
                put("transaction_id", transactionId)
            }
            if (!referenceOrderId.isNullOrBlank()) {
                put("reference_order_id", referenceOrderId)
            }
        }
        return option.addBody(body).newPaymentCall<TapTapTransaction>().enqueueResult()
    }

    /**
     * It is inline with reified T, so the concrete type reaches both the anonymous handler and
     * newPaymentCallParser. NoneRetry turns off retries in the HTTP layer, so repeats come only
     * from the retry wrappers above.
     */
    inline fun <reified T> AbsTapHttpParam<*>.newPaymentCall(): TapHttpCall<T> {
        return TapHttpCall(
            requestParam = this@newPaymentCall,
            httpParser = TapHttpParser.SdkDefaultParser(
                responseHandler = object : ITapHttpResponseHandler<T> {
                    // On success the true branch is empty and the method ends by returning null,
                    // so this handler gives no result of its own for successful responses.
                    override fun handleResponse(response: TapHttpResponse<JsonObject>?): Result<T>? {
                        when (response?.success) {
                            true -> {
                            }

                            false -> {
                                // Error payload is decoded leniently; a broken payload is logged and treated as unknown
                                val resultErrorData: TapHttpResponseError? = response?.data?.let { data ->
                                    try {
                                        TapJson.json.decodeFromJsonElement<TapHttpResponseError>(data)
                                    } catch (e: Exception) {
                                        TapLogger.loge("TapJson", throwable = e)
                                        null
                                    }
                                }
                                // A decoded error payload is mapped by handleFailedResult; a
                                // missing or undecodable payload becomes a generic
                                // INTERNAL_SERVER_ERROR.
                                return if (resultErrorData != null) Result.failure(
                                        handleFailedResult(resultErrorData = resultErrorData)
                                    )
                                    else Result.failure(
                                        PaymentException(
                                            ErrorCode.INTERNAL_SERVER_ERROR, "Unknown error"
                                        )
                                    )
                            }

                            else -> {
                                // Reached when the response is null or its success flag is null;
                                // both are treated like an unknown server failure.
                                return Result.failure(
                                    PaymentException(
                                        ErrorCode.INTERNAL_SERVER_ERROR, "Unknown error"
                                    )
                                )
                            }
                        }
                        return null
                    }
                },
                dataMapper = newPaymentCallParser<T>()
            ),
            httpRetry = TapHttpRetry.NoneRetry()
        )
    }

    /**
     * Turns a server error payload into a PaymentException; a null payload gets a serialization
     * message instead of a mapped code.
     */
    fun handleFailedResult(resultErrorData: TapHttpResponseError?): Throwable {
        return when (resultErrorData) {
            null -> {
                PaymentException(
                    ErrorCode.INTERNAL_SERVER_ERROR,
                    "Serialization exception, perhaps you should upgrade your version of TapPayment SDK."
                )
            }

            else -> {
                // Maps the error string: invalid_time gives TIME_NOT_SYNC, access_denied gives
                // NOT_LOGIN, and any unlisted string gives INTERNAL_SERVER_ERROR.
                val error = when (resultErrorData.error) {
                    "invalid_time" -> {
                        ErrorCode.TIME_NOT_SYNC
                    }

                    "access_denied" -> {
                        ErrorCode.NOT_LOGIN
                    }

                    "business_code_error" -> {
                        // For business_code_error, the numeric code is looked up with fromInt, and
                        // a missing code is passed as -1. When fromInt finds no match, the result
                        // is NETWORK_ERROR.
                        ErrorCode.fromInt(resultErrorData.code ?: -1)
                            ?: ErrorCode.NETWORK_ERROR
                    }

                    else -> {
                        ErrorCode.INTERNAL_SERVER_ERROR
                    }
                }

                // The server message is kept as the exception text, and an absent message becomes
                // "".
                PaymentException(
                    error,
                    resultErrorData.msg ?: ""
                )
            }
        }

    }

    /**
     * transaction_id is always put. method_type is checked only for null rather than emptiness,
     * and device_data and params_return_url come from the nested tradePaymentParams, so they are
     * omitted when that object is null.
     */
    override suspend fun queryPayInfo(queryInfoRequestBean: TapTapQueryInfoRequestBean): Result<QueryPayInfoResponseBean> {
        val option = httpClient.postJson(
            api = "/checkout/v1/pay"
        )
        val json = JSONObject().apply {
            put("transaction_id", queryInfoRequestBean.transactionId)
            if (!TextUtils.isEmpty(queryInfoRequestBean.method)) {
                put("method", queryInfoRequestBean.method)
            }
            if (queryInfoRequestBean.methodType != null) {
                put("method_type", queryInfoRequestBean.methodType)
            }
            if (!TextUtils.isEmpty(queryInfoRequestBean.methodHash)) {
                put("method_hash", queryInfoRequestBean.methodHash)
            }
            if (!TextUtils.isEmpty(queryInfoRequestBean.tradePaymentParams?.deviceData)) {
                put("device_data", queryInfoRequestBean.tradePaymentParams?.deviceData)
            }
            if (!TextUtils.isEmpty(queryInfoRequestBean.tradePaymentParams?.returnUrl)) {
                put("params_return_url", queryInfoRequestBean.tradePaymentParams?.returnUrl)
            }
        }
        return option.addBody(json).newPaymentCall<QueryPayInfoResponseBean>().enqueueResult()
    }

}
