/*
 * Adapts a list of product ids to the array-based batch product query.
 */
package com.taptap.payment.iap.net

internal suspend fun batchQuery(it: List<String>, clientId: String) = IAPNet.Products.queryBatch(it.toTypedArray(), clientId)
