package com.taptap.payment.protocol.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class ProviderParamsBean(
    val provider: String,
    val params: JsonElement? = null,
) {

    /**
     * The params of a web payment: the page to open, or the provider's error code.
     */
    @Serializable
    data class Generic(
        @SerialName("open_url")
        val url: String? = null,
        val error: String? = null,
        @SerialName("auth_code_field")
        val authCodeField: String? = null,
    )
}
