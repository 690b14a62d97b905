/*
 * Serializable payment configuration mapping each method key to its provider and a generic flag.
 */
package com.taptap.payment.core.net.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class PaymentConfigBean(
    var methods: Map<String, ProviderInfo>
) {
    @Serializable
    data class ProviderInfo(
        val provider: String,
        @SerialName("is_generic")
        val isGeneric: Boolean
    )
}
