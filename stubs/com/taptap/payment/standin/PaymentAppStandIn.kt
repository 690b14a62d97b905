// Stand-in for a payment app (billing service): it answers unpaid, a PAYMENT_FAILED error,
// unless a test's own call sets paid.
package com.taptap.payment.standin

import android.app.Activity
import com.taptap.payment.protocol.IPayment
import com.taptap.payment.protocol.bean.ProcessPaymentParamsBean
import com.taptap.payment.protocol.bean.TapTapTransaction
import com.taptap.payment.protocol.bean.TradeCreationParams
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import kotlinx.serialization.json.JsonElement

abstract class PaymentAppStandIn(override val provider: String) : IPayment {

    @Volatile
    var paid = false

    var params: JsonElement? = null
        private set

    override fun register(activity: Activity) {}

    override fun setParams(params: JsonElement?) {
        this.params = params
    }

    override suspend fun getTradeCreationParams() = TradeCreationParams(null, null)

    /**
     * Answers at once without opening any app; when paid, the transaction comes back unchanged.
     */
    override suspend fun processPayment(
        transaction: TapTapTransaction,
        processInfo: ProcessPaymentParamsBean
    ): Result<TapTapTransaction> =
        if (paid) Result.success(transaction)
        else Result.failure(PaymentException(ErrorCode.PAYMENT_FAILED, "$provider: not paid"))
}
