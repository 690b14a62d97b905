/*
 * Serializable business kind that a TapTapTransaction carries as business_type.
 */
package com.taptap.payment.protocol.bean

import kotlinx.serialization.Serializable

@Serializable
enum class PaymentBusinessType {
    DEFAULT,
    IAP,
}
