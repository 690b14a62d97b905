/*
 * Entry point for payments: init hands the network implementation to PaymentNetProxy before giving
 * the context to PaymentManager, registration and support checks forward to PaymentManager, and
 * pay moves work onto paymentScope. cancelTransaction and confirmTransaction call PaymentNetProxy
 * and turn its outcome into a Result<Boolean>.
 */
package com.taptap.payment.core.api

import android.app.Activity
import android.content.Context
import com.taptap.payment.core.api.bean.TapTapQueryInfoRequestBean
import com.taptap.payment.core.net.IPaymentNetExternal
import com.taptap.payment.core.net.impl.PaymentNetProxy
import com.taptap.payment.core.payments.PaymentManager
import com.taptap.payment.core.utils.paymentScope
import com.taptap.payment.protocol.IPayment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object TapTapPayment {

    /**
     * Internal, so only code in this module can call it; the proxy is set before the manager is
     * initialised.
     */
    internal fun init(context: Context, paymentNetInstance: IPaymentNetExternal) {
        PaymentNetProxy.init(paymentNetInstance)
        PaymentManager.init(context)
    }

    /**
     * 注册支付渠道 [IPayment]。
     */
    fun registerPayment(payment: IPayment) {
        PaymentManager.registerPayment(payment)
    }

    /**
     * 检查当前支付方式[method]是否被支持。
     */
    fun isPaymentMethodSupported(method: String): Boolean {
        return PaymentManager.isPaymentMethodSupported(method)
    }

    fun pay(
        activity: Activity,
        queryInfoRequestBean: TapTapQueryInfoRequestBean,
        listener: TapTapPaymentListener,
    ) {
        // pay returns at once; refresh and payment run in order on an IO thread, and outcomes
        // reach the caller only through listener.
        paymentScope.launch(Dispatchers.IO) {
            PaymentManager.refreshConfig()
            PaymentManager.pay(activity, queryInfoRequestBean, listener)
        }
    }

    suspend fun cancelTransaction(
        merchantId: String?,
        transactionId: String?,
        referenceOrderId: String?
    ): Result<Boolean> {
        var succeed = false
        var throwable: Throwable? = null
        // The proxy's success value is discarded: any success becomes Result.success(true), and a
        // failure passes its throwable through unchanged.
        PaymentNetProxy.cancel(merchantId, transactionId, referenceOrderId)
            .onFailure { throwable = it }
            .onSuccess { succeed = true }
        if (throwable != null) {
            return Result.failure(throwable!!)
        }
        return Result.success(succeed)
    }

    suspend fun confirmTransaction(
        merchantId: String?,
        transactionId: String?,
        referenceOrderId: String?
    ): Result<Boolean> {
        var succeed = false
        var throwable: Throwable? = null
        // Same pattern as cancelTransaction: any success from confirmPaid yields
        // Result.success(true), otherwise the proxy's throwable is returned.
        PaymentNetProxy.confirmPaid(merchantId, transactionId, referenceOrderId)
            .onFailure { throwable = it }
            .onSuccess { succeed = true }
        if (throwable != null) {
            return Result.failure(throwable!!)
        }
        return Result.success(succeed)
    }
}
