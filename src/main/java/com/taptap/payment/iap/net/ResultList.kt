/*
 * Starts one async query per batch in the receiver scope and awaits them all, keeping input order.
 */
package com.taptap.payment.iap.net

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal suspend fun CoroutineScope.resultList(list: List<List<String>>, clientId: String) =
    list.map { async { batchQuery(it, clientId) } }.awaitAll()
