/*
 * Serializable wrapper around provider params; a payload without a list decodes to null.
 */
package com.taptap.payment.protocol.bean

import kotlinx.serialization.Serializable

@Serializable
data class ProviderParamsListBean(
    val list: List<ProviderParamsBean>? = null,
)
