// Stand-in for the host's start options (com.taptap.sdk.initializer).
package com.taptap.sdk.initializer.api.option

data class TapTapSdkOptions(
    val clientId: String,
)
