/*
 * Outcome codes that a TapPaymentResult reports to the caller's callback.
 */
package com.taptap.payment.protocol.bean

enum class TapPaymentResponseCode {
    OK,
    ERROR,
    DEVELOPER_ERROR,
    LOGIN_CANCEL,
    LOGIN_ERROR,
    USER_CANCELED,
}
