/*
 * Gathers one payment's timings into a single shared property map and sends a copy to
 * PaymentTrackManager when the payment ends. startWithPaymentMethod must be called first, because
 * it resets the clock and clears the map. Each phase call stores the elapsed milliseconds since
 * that start under its own key. succeed, error or endType then add the duration and end type and
 * hand the map over. All access goes through synchronized methods on the one object, so concurrent
 * payments share one start time.
 */
package com.taptap.payment.protocol.track

import android.os.SystemClock

object TapPaymentTechnologyTrack {

    /**
     * Measures one payment: each phase is stored as milliseconds since its start, and the end
     * (success, error or an end type) hands them all to the openlog.
     */
    object PaymentDuration {

        /**
         * Shared by every payment; the next start overwrites this value.
         */
        private var startTime = 0L
        private val properties = mutableMapOf<String, String>()

        @Synchronized
        fun startWithPaymentMethod(method: String, provider: String, referenceOrderId: String) {
            startTime = SystemClock.elapsedRealtime()
            properties.clear()
            properties["method"] = method
            properties["provider"] = provider
            properties["reference_order_id"] = referenceOrderId
        }

        fun createOrderStartTime() = phase("create_order_time")

        fun confirmPurchaseRequestTime() = phase("confirm_purchase_request_time")

        fun openUrlTime() = phase("open_url_time")

        fun returnUrlTime() = phase("return_url_time")

        @Synchronized
        fun setTransactionId(transactionId: String) {
            properties["transaction_id"] = transactionId
        }

        fun succeed() = end("success", null)

        fun error(msg: String, e: Throwable) = end("error", "$msg ${e.message}")

        fun endType(type: String, msg: String) = end(type, msg)

        @Synchronized
        private fun phase(name: String) {
            // Stored as text. For example, a start at 1000 ms and a call at 1350 ms store "350".
            properties[name] = (SystemClock.elapsedRealtime() - startTime).toString()
        }

        @Synchronized
        private fun end(type: String, msg: String?) {
            // The duration key gets the total time at the end. Because the map is not cleared
            // here, a second end sends the same keys again.
            phase("duration")
            properties["end_type"] = type
            msg?.let { properties["message"] = it }
            // toMap hands over a copy, so a later start clearing the map does not change what was
            // sent.
            PaymentTrackManager.traceTechnology(properties.toMap())
        }
    }
}
