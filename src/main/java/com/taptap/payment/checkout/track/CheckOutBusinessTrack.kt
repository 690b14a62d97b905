/*
 * Each method sends one business trace map holding the action, the shared sessionId and its
 * extras. sessionId is empty until someone sets it.
 */
package com.taptap.payment.checkout.track

import com.taptap.payment.protocol.track.PaymentTrackManager

/**
 * The sign-in steps of a checkout session, handed to the openlog.
 */
object CheckOutBusinessTrack {

    @Volatile
    var sessionId: String = ""

    fun paymentToLogin(installed: Boolean) = trace("to_login", "tap_installed" to installed.toString())

    fun paymentLoginSucceedResult(openId: String) = trace("login_succeed", "open_id" to openId)

    fun paymentLoginCancelResult() = trace("login_cancel")

    fun paymentLoginFailedResult() = trace("login_failed")

    /**
     * The extras are spread last, so an extra with the key "action" or "session_id" would override
     * that entry.
     */
    private fun trace(action: String, vararg extra: Pair<String, String>) {
        PaymentTrackManager.traceBusiness(mapOf("action" to action, "session_id" to sessionId, *extra))
    }
}
