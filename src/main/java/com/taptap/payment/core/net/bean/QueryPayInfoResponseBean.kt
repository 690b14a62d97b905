/*
 * Serializable query response pairing a transaction with optional provider parameters kept as
 * untyped JSON for later reading.
 */
package com.taptap.payment.core.net.bean

import com.taptap.payment.protocol.bean.TapTapTransaction
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
internal data class QueryPayInfoResponseBean(
    val transaction: TapTapTransaction,
    @SerialName("params")
    val providerParams: JsonElement? = null
)
