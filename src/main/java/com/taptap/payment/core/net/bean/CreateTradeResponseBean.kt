/*
 * Models a trade-creation response in which the transaction is required. The JSON key params maps
 * to providerParams, which is kept as raw JSON and is null when absent.
 */
package com.taptap.payment.core.net.bean

import com.taptap.payment.protocol.bean.TapTapTransaction
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
internal data class CreateTradeResponseBean(
    val transaction: TapTapTransaction,
    @SerialName("params")
    val providerParams: JsonElement? = null,
)
