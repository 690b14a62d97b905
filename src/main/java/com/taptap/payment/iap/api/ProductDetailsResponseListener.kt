/*
 * Receives the query result, the products found and the ids reported as unavailable; both lists
 * may be null.
 */
package com.taptap.payment.iap.api

import com.taptap.payment.iap.api.bean.ProductDetails
import com.taptap.payment.protocol.bean.TapPaymentResult

fun interface ProductDetailsResponseListener {
    fun onProductDetailsResponse(
        result: TapPaymentResult,
        productDetails: List<ProductDetails>?,
        unavailableProductIds: List<String>?
    )
}
