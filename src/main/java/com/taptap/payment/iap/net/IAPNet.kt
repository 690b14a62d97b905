/*
 * Wraps the payment server's in-app purchase endpoints for orders and products, and each call
 * returns a Kotlin Result instead of throwing. Every request starts from the shared httpClient,
 * becomes a typed call through newPaymentCall, and runs with enqueueResult. retry repeats a call
 * with a capped backoff. Orders.get runs a polling loop over retry inside one overall timeout.
 * handleFailedResult turns a server error body into a PaymentException, keyed by its error string.
 */
package com.taptap.payment.iap.net

import android.text.TextUtils
import com.taptap.payment.checkout.net.bean.CreateOrderRequestBean
import com.taptap.payment.checkout.net.bean.UnfinishedOrderListBean
import com.taptap.payment.iap.api.bean.ProductDetailListBean
import com.taptap.payment.protocol.bean.PurchaseInternalBean
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.payment.protocol.utils.TapPaymentLoginUtils
import com.taptap.sdk.kit.internal.bean.TapHttpResponseError
import com.taptap.sdk.kit.internal.http.TapHttp
import com.taptap.sdk.kit.internal.http.call.TapHttpCall
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpParser
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpRetry
import com.taptap.sdk.kit.internal.http.param.AbsTapHttpParam
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.decodeFromJsonElement
import org.json.JSONObject
import java.io.IOException

internal object IAPNet {

    /**
     * Built once, under a lock, on first use.
     */
    val httpClient: TapHttp by lazy { httpClient() }

    /**
     * Runs httpExecuteFunc up to 4 times and returns the first success, or the first failure that
     * is neither an IOException nor a PaymentException carrying retryError. Retryable failures
     * wait before the next attempt, and this includes a failure on the fourth attempt. The waits
     * are 1000, 2000, 2000 and 2000 ms, so four straight network failures sleep 7000 ms in total
     * before the last failure is returned.
     */
    suspend fun <T> retry(
        retryError: ErrorCode? = null,
        httpExecuteFunc: suspend () -> Result<T>
    ): Result<T> {
        val times: Int = 4
        val initialDelay: Long = 1000
        val factor: Double = 2.0
        val maxDelay: Long = 2000

        var currentDelay = initialDelay
        var result: Result<T>? = null
        repeat(times) {
            val httpResult = httpExecuteFunc()
            val exception = httpResult.exceptionOrNull()
            if (exception != null) {
                val isRetryError = retryError != null &&
                        exception is PaymentException &&
                        exception.code == retryError
                val isNetworkError = exception is IOException
                if (isRetryError || isNetworkError) {
                    // retryable error: back off before the next attempt
                    delay(currentDelay)
                    // Doubles the wait and clamps it at maxDelay: 1000 * 2.0 = 2000, then 2000 *
                    // 2.0 = 4000, which is clamped back to 2000.
                    currentDelay = (currentDelay * factor).toLong().coerceAtMost(maxDelay)
                } else {
                    // any other failure is not worth another call
                    return httpResult
                }
            }
            // Only a retryable failure reaches this line, so once the loop runs out, result holds
            // the latest such failure and that is what the caller gets.
            result = httpResult
            if (httpResult.isSuccess) {
                // current attempt is success, we should exit.
                return httpResult
            }
        }
        // result stays null only when no attempt ran.
        return result ?: Result.failure(
            PaymentException(
                ErrorCode.NETWORK_ERROR,
                "Network error",
            )
        )
    }

    /**
     * Wraps a built request in a call that decodes the body into T. T must be reified so that both
     * PaymentCallResponseHandler and decodeJsonObject receive the concrete type. The call is given
     * TapHttpRetry.NoneRetry as its retry policy.
     */
    inline fun <reified T> AbsTapHttpParam<*>.newPaymentCall(): TapHttpCall<T> {
        return TapHttpCall(
            requestParam = this,
            httpParser = TapHttpParser.SdkDefaultParser(
                PaymentCallResponseHandler<T>(),
                { it.decodeJsonObject<T>() },
            ),
            httpRetry = TapHttpRetry.NoneRetry()
        )
    }

    /**
     * Maps an error body to a PaymentException by its error string. A null body is taken to mean
     * the response could not be deserialized. Every branch falls back to an empty message when msg
     * is null.
     */
    fun handleFailedResult(resultErrorData: TapHttpResponseError?): Throwable {
        // Exception when deserializing
        if (resultErrorData == null) {
            return PaymentException(
                ErrorCode.INTERNAL_SERVER_ERROR,
                "Serialization exception, perhaps you should upgrade your version of TapPayment SDK."
            )
        }

        when (resultErrorData.error) {
            "invalid_time" -> {
                return PaymentException(
                    ErrorCode.TIME_NOT_SYNC,
                    resultErrorData.msg ?: "",
                )
            }

            "access_denied" -> {
                return PaymentException(
                    ErrorCode.NOT_LOGIN,
                    resultErrorData.msg ?: "",
                )
            }

            "business_code_error" -> {
                // The numeric code in the body picks the ErrorCode. A missing code is passed to
                // fromInt as -1, and whenever fromInt gives null the result is NETWORK_ERROR.
                return PaymentException(
                    ErrorCode.fromInt(resultErrorData.code ?: -1) ?: ErrorCode.NETWORK_ERROR,
                    resultErrorData.msg ?: "",
                )
            }

            else -> {
                // Any other error string, including a null one, counts as an internal server
                // error.
                return PaymentException(
                    ErrorCode.INTERNAL_SERVER_ERROR,
                    resultErrorData.msg ?: "",
                )
            }
        }
    }

    internal object Orders {

        suspend fun create(createOrderRequestBean: CreateOrderRequestBean): Result<PurchaseInternalBean> {
            val bodyJson = JSONObject().apply {
                put("goods_open_id", createOrderRequestBean.productId)
                // extra is written only when customId is neither null nor empty, so the body then
                // has goods_open_id alone. The elvis below only satisfies the nullable type.
                if (!TextUtils.isEmpty(createOrderRequestBean.customId)) {
                    put("extra", createOrderRequestBean.customId ?: "")
                }
            }

            return httpClient.postJson(
                api = IAPHttpUrlPath.ORDER_CREATE
            ).addBody(bodyJson).newPaymentCall<PurchaseInternalBean>().enqueueResult()
        }

        suspend fun queryUnfinished(
            clientId: String,
            openId: String
        ): Result<UnfinishedOrderListBean> {
            // Sends both identifiers as query parameters on a GET request, with no body.
            return httpClient.get(IAPHttpUrlPath.ORDER_QUERY_UNFINISHED)
                .addQuery("client_id", clientId)
                .addQuery("open_id", openId)
                .newPaymentCall<UnfinishedOrderListBean>().enqueueResult()
        }

        suspend fun finish(
            id: String,
            purchaseToken: String
        ): Result<PurchaseInternalBean> {
            return httpClient.postJson(IAPHttpUrlPath.ORDER_FINISH)
                .addBody(
                    body = JSONObject().apply {
                        put("order_id", id)
                        put("purchase_token", purchaseToken)
                    })
                .newPaymentCall<PurchaseInternalBean>()
                .enqueueResult()
        }

        /**
         * Polls the order until the server stops answering ORDER_ENTITY_NOT_FOUND, or until
         * totalTimeout runs out. With the default 10000 ms and a 2000 ms pause between polls, the
         * timeout usually ends the loop before the attempt cap does. When the timeout fires,
         * withTimeoutOrNull yields null and the elvis turns it into an ORDER_VERIFY_ERROR failure.
         */
        suspend fun get(
            orderId: String,
            totalTimeout: Long = 10000
        ): Result<PurchaseInternalBean> {
            return withTimeoutOrNull(
                timeMillis = totalTimeout,
            ) {
                var attempts = 0
                val delayMillis = 2000L
                while (true) {
                    // retry is given no retryError, so inside it only an IOException is retried;
                    // any other failure, ORDER_ENTITY_NOT_FOUND included, ends the poll's call.
                    retry {
                        httpClient.get(IAPHttpUrlPath.ORDER_GET)
                            .addQuery("order_id", orderId)
                            .newPaymentCall<PurchaseInternalBean>()
                            .enqueueResult()
                    }.let {
                        val exception = it.exceptionOrNull()
                        if (null != exception) {
                            var isRetry = false
                            // When the coroutine is no longer active, no further poll is made and
                            // the failure is returned as it is.
                            if (coroutineContext.isActive) {
                                if (exception is PaymentException &&
                                    exception.code == ErrorCode.ORDER_ENTITY_NOT_FOUND
                                ) {
                                    // 需要轮询
                                    if (attempts <= 5) {
                                        isRetry = true
                                    }
                                    attempts++
                                }
                            }
                            if (!isRetry) {
                                // not worth polling again, hand the failure back
                                return@withTimeoutOrNull it
                            }
                        } else {
                            // 重试到成功
                            return@withTimeoutOrNull it
                        }
                    }
                    // Reached only after a not-found answer that is allowed a repeat. The pause
                    // counts against totalTimeout.
                    delay(delayMillis)
                }
                @Suppress("UNREACHABLE_CODE")
                return@withTimeoutOrNull Result.failure(
                    PaymentException(
                        ErrorCode.ORDER_VERIFY_ERROR,
                        "Confirm Purchase timeout",
                    )
                )
            } ?: Result.failure(
                PaymentException(
                    ErrorCode.ORDER_VERIFY_ERROR,
                    "Confirm Purchase timeout",
                )
            )
        }

        suspend fun close(
            orderId: String
        ): Result<JsonElement> {
            // The response is decoded as a raw JsonElement, and no typed bean is built from it.
            return httpClient.postJson(
                IAPHttpUrlPath.ORDER_CLOSE
            ).addBody(JSONObject().apply {
                put("order_id", orderId)
            }).newPaymentCall<JsonElement>().enqueueResult()
        }

    }

    internal object Products {

        /**
         * A null clientId becomes an empty string before queryProducts is called.
         */
        suspend fun query(ids: Array<String>, clientId: String?): Result<ProductDetailListBean> =
            coroutineScope {
                queryProducts(ids, clientId ?: "")
            }

        internal suspend fun queryBatch(
            ids: Array<String>, clientId: String?
        ): Result<ProductDetailListBean> {
            // The ids are joined with commas, so ["a", "b"] is sent as product_ids=a,b. open_id is
            // read from TapPaymentLoginUtils each time the request is built.
            return httpClient.get(IAPHttpUrlPath.PRODUCTS_QUERY).addQuery(
                "product_ids", ids.joinToString(",")
            ).addQuery("client_id", clientId ?: "").addQuery(
                "open_id", TapPaymentLoginUtils.getOpenId()
            ).newPaymentCall<ProductDetailListBean>().enqueueResult()
        }

    }

}
