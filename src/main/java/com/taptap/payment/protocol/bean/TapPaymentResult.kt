/*
 * Pairs a response code with an optional message; PaymentException.to builds one.
 */
package com.taptap.payment.protocol.bean

data class TapPaymentResult(
    val responseCode: TapPaymentResponseCode,
    val message: String? = null,
)
