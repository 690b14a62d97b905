/*
 * Each call builds a new payment HTTP client with a ten-second read timeout and authorization
 * enabled. Its logging follows TapPaymentConfig.enableLog.
 */
package com.taptap.payment.core.net.impl

import com.taptap.payment.protocol.config.TapPaymentConfig
import com.taptap.sdk.kit.internal.http.TapHttp

internal object TapHttpClientFactory: () -> TapHttp {
    override fun invoke(): TapHttp =
        TapHttp.newBuilder("TapPayment", "4.5.9")
            .setLogEnable(TapPaymentConfig.enableLog)
            .readTimeout(10000L)
            .enableAuthorization()
            .build()

}
