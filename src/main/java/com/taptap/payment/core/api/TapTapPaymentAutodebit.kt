package com.taptap.payment.core.api

import com.taptap.payment.core.api.bean.TapTapPayInfoBean
import com.taptap.payment.core.payments.PaymentManager
import com.taptap.payment.core.utils.paymentScope
import com.taptap.payment.protocol.utils.TapPaymentLoginUtils
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

fun TapTapPayment.pay(
    payInfo: TapTapPayInfoBean,
    listener: TapTapPaymentListener,
) {
    val isLogged = TapPaymentLoginUtils.hasLogin()
    // Without login, payment waits until login succeeds; if login fails the error is only printed
    // and the listener is never called.
    if (!isLogged) {
        val loginCallback = object : TapTapCallback<String> {
            override fun onSuccess(result: String) {
                paymentScope.launch(Dispatchers.IO) {
                    PaymentManager.refreshConfig()
                    PaymentManager.pay(payInfo, listener)
                }
            }

            override fun onFail(exception: TapTapException) {
                exception.printStackTrace()
            }
        }
        TapPaymentLoginUtils.login(payInfo.activity, loginCallback)
        // Return so payment starts only from the login callback, never also here.
        return
    }
    paymentScope.launch(Dispatchers.IO) {
        PaymentManager.refreshConfig()
        PaymentManager.pay(payInfo, listener)
    }
}
