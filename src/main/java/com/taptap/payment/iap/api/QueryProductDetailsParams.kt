/*
 * The product ids to query; the list and each id are nullable.
 */
package com.taptap.payment.iap.api

data class QueryProductDetailsParams(
    val productList: List<Product>?,
) {

    data class Product(
        val productId: String?,
    )
}
