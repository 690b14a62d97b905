/*
 * Maps payment error codes to localized user-facing messages from string resources, and falls back
 * to the raw code when no Context is available. The Context comes from the weak reference held by
 * TapPaymentCoreStarter, not from the caller. Translation therefore works only after that starter
 * has been initialized.
 */
package com.taptap.payment.core.exception

import android.content.Context
import com.taptap.payment.core.R
import com.taptap.payment.core.initializer.TapPaymentCoreStarter
import com.taptap.payment.protocol.error.IPaymentErrorConvert

object GenericErrorConvert : IPaymentErrorConvert {

    /**
     * 转化器名字
     */
    override fun name(): String = "generic"

    /**
     * 将错误码转换为本地化提示，无法获取 Context 时返回原错误码
     */
    override fun explain(context: Context?, error: String): String {
        // Strings come from the starter's stored Context, not the context argument. If init never
        // ran or the reference was cleared, the code itself is returned untranslated.
        val currentContext = TapPaymentCoreStarter.getCurrentContext() ?: return error
        // Several codes share one message: RISK_REJECT shows the same account-anomaly text as
        // USER_STATUS_ABNORMAL. Any unlisted code gets the generic purchase-failed text.
        return when (error) {
            "USER_STATUS_ABNORMAL" -> currentContext.getString(R.string.payment_error_account_anomaly)
            "USER_AMOUNT_EXCEED_LIMIT",
            "PAYMENT_COUNT_EXCEED_LIMIT",
            "PAYMENT_AMOUNT_EXCEED_LIMIT",
            -> currentContext.getString(R.string.payment_error_account_transaction_limit_exceeded)

            "RISK_REJECT",
            "USER_PAYMENT_VERIFICATION_FAILED",
            "USER_KYC_NOT_QUALIFIED",
            -> currentContext.getString(R.string.payment_error_account_anomaly)

            "USER_BALANCE_NOT_ENOUGH" -> currentContext.getString(R.string.payment_error_balance_is_insufficient)
            else -> currentContext.getString(R.string.page_purchase_on_payment_failed)
        } ?: error
    }
}
