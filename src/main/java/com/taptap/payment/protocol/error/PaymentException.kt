package com.taptap.payment.protocol.error

import com.taptap.payment.protocol.bean.TapPaymentResponseCode
import com.taptap.payment.protocol.bean.TapPaymentResult

open class PaymentException(
    val code: ErrorCode,
    message: String,
) : Exception(message) {

    /**
     * The result a listener gets for this error: a cancelled payment is the user's cancel.
     */
    fun to(): TapPaymentResult = TapPaymentResult(
        if (code == ErrorCode.PAYMENT_CANCEL) TapPaymentResponseCode.USER_CANCELED else TapPaymentResponseCode.ERROR,
        message
    )
}
