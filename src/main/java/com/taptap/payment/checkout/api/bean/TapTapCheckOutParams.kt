package com.taptap.payment.checkout.api.bean

import com.taptap.payment.protocol.bean.PaymentBusinessType
import com.taptap.payment.protocol.bean.TapTapGoodsDetail
import com.taptap.payment.protocol.bean.TapTapPriceBean

data class TapTapCheckOutParams(
    /**
     * The order id of the business, the reference order of the transaction.
     */
    val bizNo: String,
    val businessType: PaymentBusinessType,
    val orderDesc: String,
    val goodsDetail: TapTapGoodsDetail,
    val customId: String,
    val customDesc: String,
    val price: TapTapPriceBean,
    val transactionId: String?,
    val merchantId: String? = null,
)
