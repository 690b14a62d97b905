package com.taptap.payment.iap.api.bean

import com.taptap.payment.protocol.bean.PurchaseInternalBean
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A product as the server sends it.
 */
@Serializable
data class ProductDetailInternalBean(
    @SerialName("product_id")
    val productId: String? = null,
    @SerialName("product_type")
    val productType: String? = null,
    val name: String? = null,
    val description: String? = null,
    @SerialName("region_id")
    val regionId: String? = null,
    val price: PurchaseInternalBean.Price? = null,
)
