package com.taptap.payment.core.api

import com.taptap.payment.protocol.bean.TapTapTransaction
import com.taptap.payment.protocol.error.PaymentException

/**
 * The outcome of a payment, each call on the main thread.
 */
interface TapTapPaymentListener {

    fun onCreated(transaction: TapTapTransaction)

    fun onProcess(transaction: TapTapTransaction)

    fun onSuccess(transaction: TapTapTransaction)

    fun onFailure(transaction: TapTapTransaction?, e: PaymentException)
}
