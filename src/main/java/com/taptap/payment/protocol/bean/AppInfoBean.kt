/*
 * App info from the server; all fields are optional, and only the icon url is read.
 */
package com.taptap.payment.protocol.bean

import kotlinx.serialization.Serializable

@Serializable
data class AppInfoBean(
    val icon: Icon? = null,
) {

    @Serializable
    data class Icon(
        val url: String? = null,
    )
}
