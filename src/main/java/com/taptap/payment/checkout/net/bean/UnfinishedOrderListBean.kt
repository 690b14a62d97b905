/*
 * The server's unfinished purchases under the JSON key "list"; null when that key is missing.
 */
package com.taptap.payment.checkout.net.bean

import com.taptap.payment.protocol.bean.PurchaseInternalBean
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UnfinishedOrderListBean(
    @SerialName("list")
    val unfinishedPurchaseList: List<PurchaseInternalBean>? = null,
)
