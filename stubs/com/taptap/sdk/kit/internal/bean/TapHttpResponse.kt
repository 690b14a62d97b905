// Stand-in for the base kit's server envelope (com.taptap.sdk.kit): {"success":…,"data":{…}}.
package com.taptap.sdk.kit.internal.bean

import kotlinx.serialization.Serializable

@Serializable
data class TapHttpResponse<T>(
    val success: Boolean? = null,
    val data: T? = null,
)
