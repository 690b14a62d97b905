package com.taptap.payment.iap.api

import com.taptap.payment.iap.api.bean.ProductDetails

data class BillingFlowParams(
    val productDetailsParams: ProductDetailsParams?,
    /**
     * The game's own id of the player, kept with the order.
     */
    val obfuscatedAccountId: String? = null,
) {

    data class ProductDetailsParams(
        val productDetails: ProductDetails?,
    )
}
