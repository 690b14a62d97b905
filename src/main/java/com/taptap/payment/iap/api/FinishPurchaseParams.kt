/*
 * Names the purchase to finish by its id and purchase token.
 */
package com.taptap.payment.iap.api

data class FinishPurchaseParams(
    val id: String?,
    val purchaseToken: String?,
)
