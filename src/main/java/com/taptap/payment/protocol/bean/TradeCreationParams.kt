package com.taptap.payment.protocol.bean

/**
 * What a provider adds to a trade it creates: the device data and the url the payment returns to.
 */
data class TradeCreationParams(
    val deviceData: String?,
    val returnUrl: String?,
)
