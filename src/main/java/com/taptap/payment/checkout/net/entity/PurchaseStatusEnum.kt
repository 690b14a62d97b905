package com.taptap.payment.checkout.net.entity

import com.taptap.payment.protocol.bean.PaymentMethodBean
import com.taptap.payment.protocol.bean.TapTapTransaction
import com.taptap.payment.protocol.error.PaymentException

/**
 * The states of the checkout page's payment.
 */
sealed class PurchaseStatusEnum {

    object Init : PurchaseStatusEnum()

    object PurchaseProcessing : PurchaseStatusEnum()

    data class PurchaseError(
        val err: PaymentException,
        val method: PaymentMethodBean?,
    ) : PurchaseStatusEnum()

    data class PurchaseSucceed(
        val transaction: TapTapTransaction,
        val method: PaymentMethodBean,
    ) : PurchaseStatusEnum()

    /**
     * The payment ended without a success: the server is asked whether it was paid.
     */
    data class PurchaseConfirming(
        val transaction: TapTapTransaction?,
        val method: PaymentMethodBean,
    ) : PurchaseStatusEnum()
}
