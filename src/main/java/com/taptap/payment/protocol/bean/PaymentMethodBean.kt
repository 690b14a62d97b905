package com.taptap.payment.protocol.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
data class PaymentMethodBean(
    val method: String,
    val provider: String = "",
    val type: Type? = null,
    @SerialName("method_hash")
    val methodHash: String? = null,
    /**
     * Card details entered on the device; never sent as part of the bean.
     */
    @Transient
    val stripeNewCardParams: Any? = null,
) {

    @Serializable
    enum class Type {
        CHECKOUT_PAYMENT,
        AUTO_DEBIT_ADD,
    }
}
