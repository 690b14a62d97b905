/*
 * Holds the inputs for a checkout payment and turns them into the general payment bean, keeping
 * every field and setting the method type to CHECKOUT_PAYMENT.
 */
package com.taptap.payment.core.api.bean

import android.app.Activity
import com.taptap.payment.protocol.bean.PaymentBusinessType
import com.taptap.payment.protocol.bean.PaymentMethodBean
import com.taptap.payment.protocol.bean.TapTapPriceBean

data class TapTapCheckoutInfoBean(
    val activity: Activity,
    val merchantId: String? = null,
    val referenceOrderId: String,
    val type: PaymentBusinessType,
    val method: String,
    val price: TapTapPriceBean,
    val description: String?,
    val extra: String?
) {

    fun toPayInfo(): TapTapPayInfoBean {
        // Arguments are positional, so they must follow TapTapPayInfoBean's constructor order; the
        // two nulls fill methodHash and methodParams.
        return TapTapPayInfoBean(activity, merchantId, referenceOrderId, type, method,
            PaymentMethodBean.Type.CHECKOUT_PAYMENT, null, null, price, description, extra
        )
    }
}
