package com.taptap.payment.protocol.utils

import com.taptap.payment.protocol.track.PaymentTrackManager

/**
 * Reports a failure to the openlog, the same way the payment's phases are.
 */
fun Throwable.report() {
    PaymentTrackManager.traceTechnology(
        mapOf(
            "end_type" to "exception",
            "exception" to javaClass.name,
            "message" to (message ?: "")
        )
    )
}
