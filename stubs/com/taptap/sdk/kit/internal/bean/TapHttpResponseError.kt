// Stand-in for the base kit's error data (com.taptap.sdk.kit): {"code":…,"error":"…","msg":"…"}.
package com.taptap.sdk.kit.internal.bean

import kotlinx.serialization.Serializable

@Serializable
data class TapHttpResponseError(
    val code: Int? = null,
    val error: String? = null,
    val msg: String? = null,
)
