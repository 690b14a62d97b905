package com.taptap.payment.core.api.bean

import android.app.Activity
import com.taptap.payment.protocol.bean.PaymentBusinessType
import com.taptap.payment.protocol.bean.PaymentMethodBean
import com.taptap.payment.protocol.bean.TapTapPriceBean

/**
 * 支付参数集合
 */
data class TapTapPayInfoBean(
    val activity: Activity,
    /**
     * @property merchantId 商户Id
     */
    val merchantId: String? = null,
    /**
     * @property referenceOrderId 订单号
     */
    val referenceOrderId: String,
    /**
     * @property type 业务类型
     */
    val type: PaymentBusinessType,
    /**
     * @property method 支付方式
     */
    val method: String,
    val methodType: PaymentMethodBean.Type,
    val methodHash: String?,
    val methodParams: Any?,
    val price: TapTapPriceBean,
    /**
     * @property description 描述文案
     */
    val description: String?,
    /**
     * @property extra 透传参数
     */
    val extra: String?,
)
