package com.taptap.payment.protocol

import android.app.Activity
import com.taptap.payment.protocol.bean.ProcessPaymentParamsBean
import com.taptap.payment.protocol.bean.TapTapTransaction
import com.taptap.payment.protocol.bean.TradeCreationParams
import com.taptap.sdk.servicemanager.ServiceManager
import kotlinx.serialization.json.JsonElement

/**
 * A payment provider: PaymentManager registers one per provider name and hands each payment to
 * the provider that the method maps to.
 */
interface IPayment : ServiceManager.Service {

    val provider: String

    fun register(activity: Activity)

    fun preparePayment() {}

    suspend fun getTradeCreationParams(): TradeCreationParams

    suspend fun processPayment(
        transaction: TapTapTransaction,
        processInfo: ProcessPaymentParamsBean
    ): Result<TapTapTransaction>

    /**
     * The provider's own params from the server; providers that need none keep this default.
     */
    fun setParams(params: JsonElement?) {}
}
