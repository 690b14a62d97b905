/*
 * Receives a checkout's result; PayPageActivity passes a transaction only on success.
 */
package com.taptap.payment.checkout.api

import com.taptap.payment.protocol.bean.TapPaymentResult
import com.taptap.payment.protocol.bean.TapTapTransaction

fun interface TapCheckResultCallback {
    fun onCheckResultUpdated(payResult: TapPaymentResult, transaction: TapTapTransaction?)
}
