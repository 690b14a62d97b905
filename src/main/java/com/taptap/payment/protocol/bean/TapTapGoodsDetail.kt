/*
 * Display fields for goods, all nullable, plus a required TapTapPriceBean.
 */
package com.taptap.payment.protocol.bean

data class TapTapGoodsDetail(
    val name: String?,
    val title: String?,
    val productIcon: String?,
    val price: TapTapPriceBean,
)
