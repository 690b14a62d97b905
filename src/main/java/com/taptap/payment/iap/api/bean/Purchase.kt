package com.taptap.payment.iap.api.bean

import com.taptap.payment.protocol.bean.PurchaseInternalBean

/**
 * A purchase as the listeners receive it; id and purchaseToken finish it.
 */
data class Purchase(
    val id: String,
    val productId: String?,
    val purchaseToken: String?,
    val purchaseState: PurchaseInternalBean.State,
)
