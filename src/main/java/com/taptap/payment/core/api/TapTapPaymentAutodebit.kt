/*
 * Adds a pay overload that takes a TapTapPayInfoBean and requires a logged-in user. When nobody is
 * logged in, it starts login with payInfo.activity and continues only from the login callback.
 * Both paths refresh the config and then pay on an IO coroutine in paymentScope, and every outcome
 * reaches listener.
 */
package com.taptap.payment.core.api

import com.taptap.payment.core.api.bean.TapTapPayInfoBean
import com.taptap.payment.core.payments.PaymentManager
import com.taptap.payment.core.utils.paymentScope
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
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
    // Without login, payment waits until login succeeds; a failed or cancelled login fails the
    // payment.
    if (!isLogged) {
        // Only onSuccess continues to payment; the login result string is not used.
        val loginCallback = object : TapTapCallback<String> {
            override fun onSuccess(result: String) {
                paymentScope.launch(Dispatchers.IO) {
                    PaymentManager.refreshConfig()
                    PaymentManager.pay(payInfo, listener)
                }
            }

            override fun onFail(exception: TapTapException) {
                exception.printStackTrace()
                // Login errors are reported as NOT_LOGIN, using the exception message or "User
                // login error" when it is null; no order object is passed.
                listener.onFailure(
                    null,
                    PaymentException(ErrorCode.NOT_LOGIN, exception.message ?: "User login error")
                )
            }

            override fun onCancel() {
                // A cancelled login is reported as PAYMENT_CANCEL rather than as NOT_LOGIN.
                listener.onFailure(null, PaymentException(ErrorCode.PAYMENT_CANCEL, "User login cancel"))
            }
        }
        TapPaymentLoginUtils.login(payInfo.activity, loginCallback)
        // Returning here keeps the direct launch below from also running, so payment starts at
        // most once per call.
        return
    }
    paymentScope.launch(Dispatchers.IO) {
        PaymentManager.refreshConfig()
        PaymentManager.pay(payInfo, listener)
    }
}
