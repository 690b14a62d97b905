package com.taptap.payment.iap.net

import com.taptap.payment.protocol.config.TapPaymentConfig
import com.taptap.sdk.kit.internal.http.TapHttp

/** Builds a [TapHttp] instance configured with TapPayment defaults. */
internal fun httpClient(): TapHttp =
    TapHttp
        .newBuilder("TapPayment", "4.5.9")
        .setLogEnable(TapPaymentConfig.enableLog)
        .enableAuthorization()
        .build()
