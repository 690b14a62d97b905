/*
 * Decodes an order sent by the server, together with its price and state. JSON snake_case keys map
 * onto the properties, and goods_open_id lands in productId. Only id and price are required, so an
 * order without a state decodes as UNKNOWN.
 */
package com.taptap.payment.protocol.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * An order of an in-app purchase, as the server sends it.
 */
@Serializable
data class PurchaseInternalBean(
    val id: String,
    @SerialName("transaction_id")
    val transactionId: String? = null,
    @SerialName("goods_open_id")
    val productId: String? = null,
    @SerialName("purchase_token")
    val purchaseToken: String? = null,
    val price: Price,
    val state: State = State.UNKNOWN,
) {

    @Serializable
    data class Price(
        val amount: String,
        val currency: String,
        @SerialName("format_price")
        val formatPrice: String,
    )

    /**
     * Encoded by entry name, not by code; code is a separate Int on each entry.
     */
    @Serializable
    enum class State(val code: Int) {
        UNKNOWN(0),
        PAYMENT_PENDING(1),
        PAID(2),
        COMPLETED(3),
        CLOSED(4),
    }
}
