/*
 * Holds the fields of a trade-creation request, built either field by field or from a pay info
 * bean together with trade creation params. In the second form, device data and the return URL
 * come from the params and every other field comes from the pay info. methodType is reduced to its
 * enum constant's name.
 */
package com.taptap.payment.core.net.bean

import com.taptap.payment.core.api.bean.TapTapPayInfoBean
import com.taptap.payment.protocol.bean.PaymentBusinessType
import com.taptap.payment.protocol.bean.TapTapPriceBean
import com.taptap.payment.protocol.bean.TradeCreationParams

/**
 * merchantId, methodHash, deviceData, description, extra and paramsReturnUrl may be null. All but
 * merchantId default to null, so calls to the primary constructor may omit them.
 */
internal data class CreateTradeRequestBean(
    val merchantId: String?,
    val referenceOrderId: String,
    val type: PaymentBusinessType,
    val method: String,
    val methodType: String,
    val methodHash: String? = null,
    val price: TapTapPriceBean,
    val deviceData: String? = null,
    val description: String? = null,
    val extra: String? = null,
    val paramsReturnUrl: String? = null,
) {

    // Builds the request from the pay info and the trade creation params
    constructor(
        payInfo: TapTapPayInfoBean,
        createParams: TradeCreationParams,
    ) : this(
        merchantId = payInfo.merchantId,
        referenceOrderId = payInfo.referenceOrderId,
        type = payInfo.type,
        method = payInfo.method,
        methodType = payInfo.methodType.name,
        methodHash = payInfo.methodHash,
        price = payInfo.price,
        deviceData = createParams.deviceData,
        description = payInfo.description,
        extra = payInfo.extra,
        paramsReturnUrl = createParams.returnUrl,
    )
}
