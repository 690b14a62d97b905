package com.taptap.payment.protocol.error

/**
 * A failure that did not come as a PaymentException, carried under the code it was given.
 */
class OtherException(
    code: ErrorCode,
    message: String,
) : PaymentException(code, message)
