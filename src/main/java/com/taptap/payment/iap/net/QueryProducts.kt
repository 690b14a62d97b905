/*
 * Fetches product details for any number of ids, splitting large requests into concurrent batches
 * and merging their answers into one list.
 */
package com.taptap.payment.iap.net

import com.taptap.payment.iap.api.bean.ProductDetailInternalBean
import com.taptap.payment.iap.api.bean.ProductDetailListBean
import com.taptap.payment.protocol.bean.AppInfoBean
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException

import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun queryProducts(productIds: Array<String>, clientId: String): Result<ProductDetailListBean> {
    // Maximum number of product ids sent in a single request.
    val batchSize = 100
    // Up to 100 ids, including an empty array, go out as one request, and its result is returned
    // as is.
    if (productIds.size <= batchSize) {
        return IAPNet.Products.queryBatch(productIds, clientId)
    }

    val combined = mutableListOf<ProductDetailInternalBean?>()
    val unavailableIds = mutableListOf<String?>()
    var appInfo: AppInfoBean? = null

    // Dispatch all batches concurrently with a 30s timeout.
    val batches = productIds.toList().chunked(batchSize)
    val results =
        withTimeoutOrNull(30_000) {
            resultList(batches, clientId)
        } ?: return Result.failure(PaymentException(ErrorCode.NETWORK_ERROR, "Query products timeout"))

    for (result in results) {
        val batchData = result.getOrNull()
        if (result.isSuccess) {
            // Only the first non-null appInfo in batch order is kept.
            if (appInfo == null && batchData?.appInfo != null) {
                appInfo = batchData.appInfo
            }
            combined.addAll(batchData?.list ?: emptyList())
            unavailableIds.addAll(batchData?.unavailableProductIds ?: emptyList())
        }
        // The first failed batch in order ends the call with its error, dropping everything merged
        // so far.
        result.exceptionOrNull()?.let { return Result.failure(it) }
    }
    return Result.success(
        ProductDetailListBean(
            combined.filterNotNull(),
            unavailableIds.filterNotNull(),
            appInfo
        )
    )
}
