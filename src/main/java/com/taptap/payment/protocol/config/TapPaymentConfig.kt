package com.taptap.payment.protocol.config

object TapPaymentConfig {

    /**
     * Read when an HTTP client is built: logs its requests and responses.
     */
    @Volatile
    var enableLog: Boolean = false
}
