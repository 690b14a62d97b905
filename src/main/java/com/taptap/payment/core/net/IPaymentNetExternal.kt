package com.taptap.payment.core.net

import com.taptap.payment.core.api.bean.TapTapQueryInfoRequestBean
import com.taptap.payment.core.net.bean.CreateTradeRequestBean
import com.taptap.payment.core.net.bean.CreateTradeResponseBean
import com.taptap.payment.core.net.bean.PaymentConfigBean
import com.taptap.payment.core.net.bean.QueryPayInfoResponseBean
import com.taptap.payment.protocol.bean.ProviderParamsListBean
import com.taptap.payment.protocol.bean.TapTapTransaction
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import java.io.IOException
import kotlinx.coroutines.delay
import org.json.JSONException

internal interface IPaymentNetExternal {
    suspend fun getPaymentConfig(): Result<PaymentConfigBean>

    @Throws(JSONException::class)
    suspend fun createTrade(createTradeRequestBean: CreateTradeRequestBean): Result<CreateTradeResponseBean>

    suspend fun getProviderParams(): Result<ProviderParamsListBean>

    suspend fun queryPayInfo(queryInfoRequestBean: TapTapQueryInfoRequestBean): Result<QueryPayInfoResponseBean>

    suspend fun authorize(transactionId: String, paymentNonce: String): Result<TapTapTransaction>

    suspend fun confirmPaid(
        merchantId: String?,
        transactionId: String?,
        referenceOrderId: String?,
        totalTimeout: Long = 10_000L
    ): Result<TapTapTransaction>

    suspend fun cancel(
        merchantId: String?,
        transactionId: String?,
        referenceOrderId: String?
    ): Result<TapTapTransaction>

    @Throws(JSONException::class)
    suspend fun refund(
        merchantId: String?,
        transactionId: String?,
        referenceOrderId: String?
    ): Result<TapTapTransaction>

    /**
     * Runs httpExecuteFunc up to four times while it fails with a retryable error, and returns the
     * result of the last call made, whether success or failure.
     */
    suspend fun <T> retry(
        retryError: ErrorCode? = null,
        httpExecuteFunc: suspend () -> Result<T>
    ): Result<T> {
        var retryCount = 0
        var backoff = 1000L
        var lastResult: Result<T>? = null

        while (retryCount < 4) {
            lastResult = httpExecuteFunc()
            // A success ends the loop at once and is returned as is.
            val exception = lastResult.exceptionOrNull() ?: break

            // An IOException always waits before the next call. A PaymentException is retried only
            // when its code equals retryError, so with a null retryError only I/O failures are.
            val shouldRetry = (retryError != null
                    && exception is PaymentException
                    && exception.code == retryError)
                    || exception is IOException

            // Only retryable failures wait for the next attempt; any other is returned at once
            if (shouldRetry) {
                delay(backoff)
                // Doubles the wait and caps it at 2000 ms, so successive waits are 1000, 2000,
                // 2000 and 2000 ms.
                backoff = (backoff * 2).coerceAtMost(2_000L)
            } else {
                break
            }
            retryCount++
        }

        return lastResult
            ?: Result.failure(PaymentException(ErrorCode.NETWORK_ERROR, "Network error"))
    }
}
