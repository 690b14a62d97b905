/*
 * Forwards every IPaymentNetExternal call, unchanged, to one delegate instance that init stores in
 * a single shared field. Callers such as the INetReq implementation reach the network layer
 * through this object, so init must run before any call. Each method passes its arguments as given
 * and returns the delegate's Result without wrapping or catching.
 */
package com.taptap.payment.core.net.impl

import com.taptap.payment.core.api.bean.TapTapQueryInfoRequestBean
import com.taptap.payment.core.net.IPaymentNetExternal
import com.taptap.payment.core.net.bean.CreateTradeRequestBean
import com.taptap.payment.core.net.bean.CreateTradeResponseBean
import com.taptap.payment.core.net.bean.PaymentConfigBean
import com.taptap.payment.core.net.bean.QueryPayInfoResponseBean
import com.taptap.payment.protocol.bean.ProviderParamsListBean
import com.taptap.payment.protocol.bean.TapTapTransaction
import org.json.JSONException

internal object PaymentNetProxy : IPaymentNetExternal {

    /**
     * Set only by init; reading it before then throws UninitializedPropertyAccessException, so
     * every forwarding method below depends on init having run first.
     */
    private lateinit var paymentNetInstance: IPaymentNetExternal

    /**
     * Calling this again replaces the delegate for all later calls, since the object is a
     * process-wide singleton.
     */
    internal fun init(paymentNetInstance: IPaymentNetExternal) {
        this.paymentNetInstance = paymentNetInstance
    }

    override suspend fun getPaymentConfig(): Result<PaymentConfigBean> {
        return paymentNetInstance.getPaymentConfig()
    }

    override suspend fun getProviderParams(): Result<ProviderParamsListBean> {
        return paymentNetInstance.getProviderParams()
    }

    /**
     * The annotation lists JSONException for Java callers; this method neither throws nor catches
     * it itself, so any such exception from the delegate propagates.
     */
    @Throws(JSONException::class)
    override suspend fun createTrade(createTradeRequestBean: CreateTradeRequestBean): Result<CreateTradeResponseBean> {
        return paymentNetInstance.createTrade(createTradeRequestBean)
    }

    override suspend fun authorize(
        transactionId: String,
        paymentNonce: String
    ): Result<TapTapTransaction> {
        return paymentNetInstance.authorize(transactionId, paymentNonce)
    }

    override suspend fun confirmPaid(
        merchantId: String?,
        transactionId: String?,
        referenceOrderId: String?,
        totalTimeout: Long
    ): Result<TapTapTransaction> {
        return paymentNetInstance.confirmPaid(
            merchantId,
            transactionId,
            referenceOrderId,
            totalTimeout
        )
    }

    override suspend fun queryPayInfo(queryInfoRequestBean: TapTapQueryInfoRequestBean): Result<QueryPayInfoResponseBean> {
        return paymentNetInstance.queryPayInfo(queryInfoRequestBean)
    }

    override suspend fun cancel(
        merchantId: String?,
        transactionId: String?,
        referenceOrderId: String?
    ): Result<TapTapTransaction> {
        return paymentNetInstance.cancel(merchantId, transactionId, referenceOrderId)
    }

    @Throws(JSONException::class)
    override suspend fun refund(
        merchantId: String?,
        transactionId: String?,
        referenceOrderId: String?
    ): Result<TapTapTransaction> {
        return paymentNetInstance.refund(merchantId, transactionId, referenceOrderId)
    }
}
