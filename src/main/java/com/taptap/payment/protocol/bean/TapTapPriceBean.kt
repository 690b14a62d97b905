/*
 * Serializable price: the orig_price amount, the currency and the orig_price_text display string,
 * for example "6.00", "CNY", "¥6.00".
 */
package com.taptap.payment.protocol.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TapTapPriceBean(
    @SerialName("orig_price")
    val origPrice: String,
    val currency: String,
    @SerialName("orig_price_text")
    val origPriceText: String,
)
