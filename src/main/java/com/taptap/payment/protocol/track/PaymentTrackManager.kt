package com.taptap.payment.protocol.track

import com.taptap.sdk.kit.internal.openlog.ITapOpenlog

/**
 * Hands the payment's events to the openlog that the start obtained; without one they are dropped.
 */
object PaymentTrackManager {

    @Volatile
    private var openLog: ITapOpenlog? = null

    fun init(openLog: ITapOpenlog?) {
        this.openLog = openLog
    }

    fun traceBusiness(properties: Map<String, String>) {
        openLog?.logBusiness("payment_business", properties)
    }

    fun traceTechnology(properties: Map<String, String>) {
        openLog?.logTechnology("payment_technology", properties)
    }
}
