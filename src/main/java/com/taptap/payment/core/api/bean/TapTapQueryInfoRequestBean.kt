/*
 * Holds the parameters for querying a transaction by its id.
 */
package com.taptap.payment.core.api.bean

import com.taptap.payment.protocol.bean.PaymentMethodBean
import com.taptap.payment.protocol.bean.TradeCreationParams

/**
 * Only transactionId is required, and tradePaymentParams is the only var, so it can be assigned
 * after construction.
 */
data class TapTapQueryInfoRequestBean(
    val transactionId: String,
    val method: String? = null,
    val methodType: PaymentMethodBean.Type? = null,
    val methodHash: String? = null,
    val methodParams: Any? = null,
    var tradePaymentParams: TradeCreationParams? = null
)
