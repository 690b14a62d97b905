/*
 * Confirms a payment by forwarding the merchant, transaction and reference order ids to
 * TapTapPayment.confirmTransaction. The server's Result<Boolean> comes back unchanged.
 */
package com.taptap.payment.checkout.impl

import android.content.Context
import com.taptap.payment.core.api.TapTapPayment
import com.taptap.payment.protocol.bean.PaymentMethodBean

class ConfirmPaymentManager {

    data class Params(
        val referenceOrderId: String,
        val paymentMethod: PaymentMethodBean,
        val transactionId: String,
        val merchantId: String?,
    )

    /**
     * Asks the server whether the transaction was paid.
     */
    suspend fun confirmPaid(context: Context, params: Params): Result<Boolean> =
        TapTapPayment.confirmTransaction(params.merchantId, params.transactionId, params.referenceOrderId)
}
