/*
 * Holds a product detail list, IDs of unavailable products and app info, as one serializable
 * response.
 */
package com.taptap.payment.iap.api.bean

import com.taptap.payment.protocol.bean.AppInfoBean
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The defaults make every field optional when decoding: a missing list becomes empty, and missing
 * IDs or app info stay null.
 */
@Serializable
data class ProductDetailListBean(
    var list: List<ProductDetailInternalBean> = emptyList(),
    @SerialName("unavailable_product_ids") var unavailableProductIds: List<String>? = null,
    @SerialName("app") var appInfo: AppInfoBean? = null,
){

}
