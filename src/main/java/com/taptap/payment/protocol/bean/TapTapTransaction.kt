/*
 * Decodes a transaction in which only transaction_id is required. A payload holding just that gets
 * an empty referenceOrderId, UNKNOWN status and null for every other field.
 */
package com.taptap.payment.protocol.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TapTapTransaction(
    @SerialName("transaction_id")
    val transactionId: String,
    @SerialName("reference_order_id")
    val referenceOrderId: String = "",
    val status: TransactionState = TransactionState.UNKNOWN,
    val method: PaymentMethodBean? = null,
    val price: TapTapPriceBean? = null,
    @SerialName("business_type")
    val businessType: PaymentBusinessType? = null,
    val description: String? = null,
    val extra: String? = null,
) {

    /**
     * Encoded by entry name; code is a separate Int and is not what is serialized.
     */
    @Serializable
    enum class TransactionState(val code: Int) {
        UNKNOWN(0),
        PROCESSING(1),
        SUCCESS(2),
        CANCELED(3),
        REFUNDED(4),
    }
}
