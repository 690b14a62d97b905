/*
 * Holds a method, its type, method parameters and provider JSON; unlike the neighbouring beans, it
 * is not serializable.
 */
package com.taptap.payment.protocol.bean

import kotlinx.serialization.json.JsonElement

data class ProcessPaymentParamsBean(
    val method: String,
    val methodType: PaymentMethodBean.Type,
    val methodParams: Any?,
    val providerParams: JsonElement?,
)
