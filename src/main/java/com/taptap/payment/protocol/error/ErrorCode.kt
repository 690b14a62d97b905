package com.taptap.payment.protocol.error

/**
 * The payment errors; the server names one by its code in a business_code_error.
 */
enum class ErrorCode(val code: Int) {
    UNKNOWN(10000),
    NETWORK_ERROR(10001),
    INTERNAL_SERVER_ERROR(10002),
    TIME_NOT_SYNC(10003),
    NOT_LOGIN(10004),
    NOT_SUPPORT_PAYMENT(10005),
    PAYMENT_PARAMS_ERROR(10006),
    PAYMENT_FAILED(10007),
    PAYMENT_CANCEL(10008),
    ORDER_NOT_APPROVED(10009),
    ORDER_VERIFY_ERROR(10010),
    ORDER_ENTITY_NOT_FOUND(10011);

    companion object {
        fun fromInt(code: Int): ErrorCode? = entries.firstOrNull { it.code == code }
    }
}
