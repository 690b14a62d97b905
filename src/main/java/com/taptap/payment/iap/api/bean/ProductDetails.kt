/*
 * Describes a product as data that kotlinx.serialization can encode and Android can pass as a
 * Parcelable; every field is optional and defaults to null, and one-time pricing sits in a nested
 * type.
 */
package com.taptap.payment.iap.api.bean

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.Serializable

@Serializable
@Parcelize
data class ProductDetails(
    val productType: String? = null,
    val productId: String? = null,
    val name: String? = null,
    val oneTimePurchaseOfferDetails: OneTimePurchaseOfferDetails? = null,
    val description: String? = null,
    val regionId: String? = null,
    val icon: String? = null
) : Parcelable {

    /**
     * The micro price defaults to 0, not null, when absent; micros are millionths of the currency
     * unit, so 1990000 means 1.99.
     */
    @Serializable
    @Parcelize
    data class OneTimePurchaseOfferDetails(
        // 格式化后的商品价格
        val formatterPrice: String? = null,
        // 微单位商品价格
        val priceAmountMicros: Long = 0,
        // 货币代码
        val priceCurrencyCode: String? = null
    ) : Parcelable
}
