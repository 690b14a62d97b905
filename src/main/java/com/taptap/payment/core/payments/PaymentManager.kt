/*
 * Routes payment requests to a registered IPayment provider chosen by payment method and drives
 * each trade from creation or query through provider processing to server confirmation. The
 * singleton holds a provider registry keyed by provider name and a method-to-provider map. That
 * map starts from built-in defaults, is restored from shared preferences in init, and is replaced
 * by server config fetched in the background. Both public pay overloads get a server transaction
 * and then call the private pay, which checks initialization, runs the provider and maps the
 * confirmed status to the listener. Every failure reported to the listener goes through
 * transactionFailed, and init should run first so service-discovered providers and the context are
 * in place.
 */
package com.taptap.payment.core.payments

import android.app.Activity
import android.content.Context

import com.taptap.payment.core.api.TapTapPaymentListener
import com.taptap.payment.core.api.bean.TapTapPayInfoBean
import com.taptap.payment.core.api.bean.TapTapQueryInfoRequestBean
import com.taptap.payment.core.initializer.TapPaymentCoreStarter
import com.taptap.payment.core.net.bean.CreateTradeRequestBean
import com.taptap.payment.core.net.bean.PaymentConfigBean
import com.taptap.payment.core.net.impl.PaymentNetProxy
import com.taptap.payment.core.utils.SharedPreferencesHelper
import com.taptap.payment.core.utils.paymentScope
import com.taptap.payment.protocol.IPayment
import com.taptap.payment.protocol.bean.PaymentBusinessType
import com.taptap.payment.protocol.bean.PaymentMethodBean
import com.taptap.payment.protocol.bean.ProcessPaymentParamsBean
import com.taptap.payment.protocol.bean.TapTapTransaction
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.payment.protocol.track.TapPaymentTechnologyTrack
import com.taptap.payment.protocol.utils.report
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.exception.TapSdkNotInitializedException
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.servicemanager.ServiceManager

import java.lang.ref.WeakReference

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement

/**
 * Process-wide singleton, so the registry and the mapping are shared by every caller and by the
 * config coroutines launched on Dispatchers.IO.
 */
object PaymentManager {

    const val TAG = "PaymentManager"

    /**
     * Shared-preferences key for the JSON of the method mapping; getPaymentConfig writes it and
     * init reads it back.
     */
    const val METHOD_TO_PROVIDER_KEY = "methodToProviderKey"

    /**
     * Keyed by IPayment.provider; registering a second provider with the same name replaces the
     * first in this map.
     */
    internal val paymentProviders = mutableMapOf<String, IPayment>()
    /**
     * Records provider names in registration order, so a name registered twice appears twice here.
     */
    private val providerNameList = mutableListOf<String>()

    /**
     * Keys are lowercase method names, matching the lowercase() lookups in findProvider and
     * isPaymentMethodSupported. If this map is null, findProvider falls back to the generic
     * provider and isPaymentMethodSupported reports false.
     */
    internal var methodToProviderMap: Map<String, PaymentConfigBean.ProviderInfo>? =
        getDefaultMethodMap()

    /**
     * Held weakly so the singleton does not keep the context alive; it stays empty until init, so
     * a config fetched without a live context is applied but not cached.
     */
    private var context: WeakReference<Context> = WeakReference(null)


    /**
     * Registered when the object is first touched, so the generic fallback provider exists even if
     * init is never called.
     */
    init {
        registerPayment(GenericPayment())
    }

    /**
     * Registers the discovered providers, keeps the context, restores the cached mapping and
     * starts the background config fetch. It returns before that fetch completes.
     */
    fun init(context: Context) {
        // These run after GenericPayment is registered, so a discovered service using the same
        // provider name replaces it.
        ServiceManager.getServices(IPayment::class.java).forEach { registerPayment(it) }

        this.context = WeakReference(context)
        // Restore the cached method-to-provider mapping, falling back to the defaults
        val methodToProviderJson =
            SharedPreferencesHelper.getString(context, METHOD_TO_PROVIDER_KEY, null)
        methodToProviderMap =
            TapJson.decodeFromString<Map<String, PaymentConfigBean.ProviderInfo>?>(
                methodToProviderJson
            ) ?: getDefaultMethodMap()
        // Fetched after the cached mapping is restored, so the fetched one replaces it.
        getPaymentConfig()
    }

    /**
     * Starts both fetches as separate coroutines and awaits neither, so they may finish in either
     * order after this returns.
     */
    fun refreshConfig() {
        getPaymentConfig()
        getProviderParams()
    }

    /**
     * On success the fetched mapping replaces the current one and is persisted asynchronously with
     * apply. On failure the current mapping, default or cached, is kept and nothing is reported.
     */
    private fun getPaymentConfig() {
        paymentScope.launch(Dispatchers.IO) {
            val result = PaymentNetProxy.getPaymentConfig()
            if (result.isSuccess) {
                val data = result.getOrThrow()
                methodToProviderMap = data.methods
                context.get()?.let {
                    val methodToProviderJson = TapJson.encodeToString(data.methods)
                    // Persisted only while the context from init is still reachable.
                    SharedPreferencesHelper.putStringWithApplying(
                        it,
                        METHOD_TO_PROVIDER_KEY,
                        methodToProviderJson
                    )
                }
            }
        }
    }

    /**
     * Pushes server-side parameters to providers by name. Entries naming a provider that is not
     * registered are skipped, and a null response or list does nothing.
     */
    private fun getProviderParams() {
        paymentScope.launch(Dispatchers.IO) {
            val result = PaymentNetProxy.getProviderParams()
            if (result.isSuccess) {
                result.getOrThrow()?.list?.forEach {
                    paymentProviders[it.provider]?.setParams(it.params)
                }
            }
        }
    }

    /**
     * Callable before or after init; the latest registration for a provider name wins in
     * paymentProviders.
     */
    fun registerPayment(payment: IPayment) {
        paymentProviders[payment.provider] = payment
        providerNameList.add(payment.provider)
    }

    fun isPaymentMethodSupported(method: String): Boolean {
        // Lookup is case-insensitive. Unlike findProvider there is no generic fallback: an
        // unmapped method is reported as unsupported here. An entry flagged generic needs the
        // generic provider, as findProvider routes it there.
        return methodToProviderMap?.get(method.lowercase())?.let {
            paymentProviders.containsKey(if (it.isGeneric) GenericPayment.PROVIDER else it.provider)
        } ?: false
    }

    /**
     * Hands the activity to every registered provider, not only the one chosen for this payment,
     * on each call to the private pay.
     */
    private fun registerActivity(activity: Activity) {
        paymentProviders.forEach { entry -> entry.value.register(activity) }
    }

    /**
     * Server-query path: the provider's trade-creation parameters are attached to the request, and
     * the transaction returned by queryPayInfo supplies the method, type and price used from then
     * on. Unlike the other public overload, this path never calls onCreated.
     */
    suspend fun pay(
        activity: Activity,
        queryInfoRequestBean: TapTapQueryInfoRequestBean,
        listener: TapTapPaymentListener,
    ): Result<TapTapTransaction> {
        // A null method is looked up as "", which is not in the default map and so resolves to the
        // generic provider.
        val payment = findProvider(queryInfoRequestBean.method ?: "", listener)
            ?: return Result.failure(
                PaymentException(
                    ErrorCode.NOT_SUPPORT_PAYMENT,
                    "Unsupported method: ${queryInfoRequestBean.method}"
                )
            )
        val tradeCreationParams = payment.getTradeCreationParams()
        // Mutates the caller's request bean before it is sent.
        queryInfoRequestBean.tradePaymentParams = tradeCreationParams

        val queryInfoResult = PaymentNetProxy.queryPayInfo(queryInfoRequestBean)
        // Network errors arrive as a failed Result; they are folded into the message rather than
        // thrown.
        val queryInfoResponseBean = queryInfoResult.getOrNull()
        val transactionCreated = queryInfoResponseBean?.transaction
        if (transactionCreated == null) {
            val error = PaymentException(
                ErrorCode.PAYMENT_FAILED,
                "Query Transaction Failed ${queryInfoResult.exceptionOrNull()}"
            )
            transactionFailed(
                listener,
                null,
                "Query Transaction Failed",
                error
            )
            return Result.failure(error)
        }

        val method: PaymentMethodBean? = transactionCreated.method
        val price = transactionCreated.price
        if (method == null || price == null) {
            val error = PaymentException(
                ErrorCode.PAYMENT_FAILED,
                "Transaction method or price is null"
            )
            transactionFailed(
                listener,
                null,
                "Transaction method or price is null",
                error
            )
            return Result.failure(error)
        }
        // Missing business type and method type fall back to DEFAULT and CHECKOUT_PAYMENT. The
        // method string comes from the server transaction, not from the request.
        val payInfo = TapTapPayInfoBean(
            activity,
            null,
            transactionCreated.referenceOrderId,
            transactionCreated.businessType ?: PaymentBusinessType.DEFAULT,
            method.method,
            method.type ?: PaymentMethodBean.Type.CHECKOUT_PAYMENT,
            null,
            queryInfoRequestBean.methodParams,
            price,
            transactionCreated.description,
            transactionCreated.extra,
        )

        return pay(
            transactionCreated,
            queryInfoResponseBean.providerParams,
            payInfo,
            listener
        )
    }

    /**
     * Create-trade path: starts duration tracking, creates the trade on the server, posts
     * onCreated, then hands over to the private pay for processing and confirmation.
     */
    suspend fun pay(
        payInfo: TapTapPayInfoBean,
        listener: TapTapPaymentListener,
    ): Result<TapTapTransaction> {
        val payment = findProvider(payInfo.method, listener) ?: return Result.failure(
            PaymentException(
                ErrorCode.NOT_SUPPORT_PAYMENT,
                "Unsupported method: ${payInfo.method}"
            )
        )
        // Started before the network call so the tracked duration covers trade creation; later
        // steps record into the same session.
        TapPaymentTechnologyTrack.PaymentDuration.startWithPaymentMethod(
            payInfo.method.lowercase(),
            payment.provider,
            payInfo.referenceOrderId
        )
        try {
            TapPaymentTechnologyTrack.PaymentDuration.createOrderStartTime()
            val tradeCreationParams = payment.getTradeCreationParams()
            val createTradeRequestBean = CreateTradeRequestBean(payInfo, tradeCreationParams)

            val createTradeResult = PaymentNetProxy.createTrade(createTradeRequestBean)
            val createTradeResponseBean = createTradeResult.getOrNull()
            val transactionCreated = createTradeResponseBean?.transaction
            if (transactionCreated == null) {
                val error = PaymentException(
                    ErrorCode.PAYMENT_FAILED,
                    "Create Transaction Failed ${createTradeResult.exceptionOrNull()}"
                )
                transactionFailed(
                    listener,
                    null,
                    "Create Transaction Failed",
                    error
                )
                return Result.failure(error)
            }
            // Posted on a fresh main scope and not awaited, so onCreated may run after processing
            // has already begun.
            MainScope().launch {
                listener.onCreated(transactionCreated)
            }
            TapPaymentTechnologyTrack.PaymentDuration.setTransactionId(transactionCreated.transactionId)
            val providerParams = createTradeResponseBean.providerParams
            return pay(transactionCreated, providerParams, payInfo, listener)
        } catch (e: Throwable) {
            // A cancelled caller is no failed payment: the cancellation goes on up.
            if (e is CancellationException) throw e
            transactionFailed(
                listener,
                null,
                "Payment Failed",
                PaymentException(ErrorCode.PAYMENT_FAILED, "Payment Failed $e")
            )
            // The caller gets the original throwable, while the listener receives it wrapped as a
            // PAYMENT_FAILED PaymentException.
            return Result.failure(e)
        }
    }

    /**
     * Shared tail of both pay paths. It registers the activity, runs the provider unless the
     * transaction is already paid, confirms with the server and maps the confirmed status to
     * success or failure.
     */
    private suspend fun pay(
        transactionCreated: TapTapTransaction,
        providerParams: JsonElement?,
        payInfo: TapTapPayInfoBean,
        listener: TapTapPaymentListener,
    ): Result<TapTapTransaction> {

        // Both public pay paths end here, so this check guards every payment; it logs, reports
        // and fails the payment to the listener.
        if (!TapPaymentCoreStarter.hasInit()) {
            val msg = "TapPaymentCoreStarter not init"
            val error = TapSdkNotInitializedException(msg).apply { report() }
            TapLogger.loge(TAG, msg, error)
            transactionFailed(listener, transactionCreated, msg, PaymentException(ErrorCode.PAYMENT_FAILED, msg))
            return Result.failure(PaymentException(ErrorCode.PAYMENT_FAILED, msg))
        }

        // Providers receive the activity before preparePayment and processPayment are called on
        // the chosen one.
        registerActivity(payInfo.activity)
        // Resolved again from payInfo.method. On the query path that is the server's method, which
        // can map to a different provider than the one whose trade-creation parameters were sent.
        val payment = findProvider(payInfo.method, listener) ?: return Result.failure(
            PaymentException(
                ErrorCode.NOT_SUPPORT_PAYMENT,
                "Unsupported method: ${payInfo.method}"
            )
        )
        payment.preparePayment()
        try {
            // A transaction already in SUCCESS skips provider processing and goes straight to
            // server confirmation.
            if (transactionCreated.status != TapTapTransaction.TransactionState.SUCCESS) {
                MainScope().launch { listener.onProcess(transactionCreated) }
                val processResult = payment.processPayment(
                    transactionCreated,
                    ProcessPaymentParamsBean(
                        method = payInfo.method,
                        methodType = payInfo.methodType,
                        methodParams = payInfo.methodParams,
                        providerParams = providerParams
                    )
                )
                // The listener always gets a PaymentException, wrapping any other error, but the
                // raw throwable is what the caller receives.
                processResult.exceptionOrNull()?.also {
                    val exception = if (it is PaymentException) {
                        it
                    } else {
                        PaymentException(ErrorCode.PAYMENT_FAILED, "Process Payment Failed $it")
                    }
                    transactionFailed(
                        listener,
                        transactionCreated,
                        "Process Payment Failed",
                        exception
                    )

                    return Result.failure(it)
                }
            }

            TapPaymentTechnologyTrack.PaymentDuration.confirmPurchaseRequestTime()
            // Confirmation always runs without a merchant id and is keyed by the created
            // transaction id and the caller's reference order id.
            val confirmResult = PaymentNetProxy.confirmPaid(
                merchantId = null,
                transactionId = transactionCreated.transactionId,
                referenceOrderId = payInfo.referenceOrderId
            )

            confirmResult.exceptionOrNull()?.also {
                transactionFailed(
                    listener,
                    transactionCreated,
                    "Confirm Transaction Failed",
                    PaymentException(ErrorCode.PAYMENT_FAILED, "Confirm Transaction Failed $it")
                )

                return Result.failure(it)
            }


            // A confirmation that succeeded but carried no transaction leaves this null, and the
            // status then reads as UNKNOWN in the when below.
            var confirmedTransaction: TapTapTransaction? = null
            if (confirmResult.isSuccess) {
                confirmedTransaction = confirmResult.getOrThrow()
            }
            // Example: a confirmed status of PROCESSING fails with "Trade is not paid", SUCCESS
            // succeeds, and any other status, or none, reaches the else branch.
            when (confirmedTransaction?.status ?: TapTapTransaction.TransactionState.UNKNOWN) {
                TapTapTransaction.TransactionState.PROCESSING -> {
                    val msg = "Trade is not paid"
                    transactionFailed(
                        listener,
                        confirmedTransaction,
                        msg,
                        PaymentException(ErrorCode.PAYMENT_FAILED, msg)
                    )
                    return Result.failure(PaymentException(ErrorCode.PAYMENT_FAILED, msg))
                }

                TapTapTransaction.TransactionState.SUCCESS -> {
                    TapPaymentTechnologyTrack.PaymentDuration.succeed()
                    // The !! cannot throw here, because a null transaction maps to UNKNOWN and
                    // never reaches this branch.
                    MainScope().launch { listener.onSuccess(confirmedTransaction!!) }
                    return Result.success(confirmedTransaction!!)
                }

                else -> {
                    // When no transaction came back, the status code prints as "null".
                    val errorMsg = "Confirm Transaction status error, status:" +
                            "${confirmedTransaction?.status?.code}"
                    transactionFailed(
                        listener,
                        confirmedTransaction,
                        "Confirm Transaction status error",
                        PaymentException(ErrorCode.PAYMENT_FAILED, errorMsg)
                    )
                    return Result.failure(PaymentException(ErrorCode.PAYMENT_FAILED, errorMsg))
                }
            }
        } catch (e: Throwable) {
            // A cancelled caller is no failed payment: the cancellation goes on up.
            if (e is CancellationException) throw e
            transactionFailed(
                listener,
                null,
                "Payment Failed",
                PaymentException(ErrorCode.PAYMENT_FAILED, "Payment Failed $e")
            )
            return Result.failure(e)
        }
    }

    /**
     * Example: "PayPal" is lowered to "paypal" and resolves to "braintree"; "upi" is flagged
     * generic and goes to GenericPayment.PROVIDER; an unmapped "foo" also goes to the generic
     * provider. It returns null only when the resolved provider is not registered, and by then it
     * has already reported the failure to the listener, so callers return without reporting again.
     */
    private fun findProvider(
        method: String,
        listener: TapTapPaymentListener
    ): IPayment? {
        val provider = methodToProviderMap?.get(method.lowercase())?.let {
            if (!it.isGeneric) {
                it.provider
            } else {
                GenericPayment.PROVIDER
            }
        } ?: GenericPayment.PROVIDER

        val payment = paymentProviders[provider]
        if (payment == null) {
            transactionFailed(
                listener,
                null,
                "Unsupported method: $method",
                PaymentException(
                    ErrorCode.NOT_SUPPORT_PAYMENT,
                    "Unsupported method: $method"
                )
            )
            return null
        }
        return paymentProviders[provider]
    }

    /**
     * Single failure sink: logs, records the error on the duration tracker and posts onFailure on
     * a new main scope without waiting for it. Each caller returns right after calling it.
     */
    private fun transactionFailed(
        listener: TapTapPaymentListener,
        transaction: TapTapTransaction?,
        errorMsg: String,
        e: PaymentException,
    ) {
        // The transaction id is logged as null when the failure happened before a transaction
        // existed.
        TapLogger.loge(
            TAG,
            "$errorMsg" +
                    "transaction = ${transaction?.transactionId}",
            e
        )

        TapPaymentTechnologyTrack.PaymentDuration.error(
            "$errorMsg transactionId ${transaction?.transactionId}",
            e
        )
        MainScope().launch { listener.onFailure(transaction, e) }
    }

    /**
     * Used until a cached or fetched mapping replaces it. Keys are lowercase to match the lookups,
     * and the two entries flagged true are routed to the generic provider whatever provider name
     * they carry.
     */
    private fun getDefaultMethodMap(): Map<String, PaymentConfigBean.ProviderInfo> = hashMapOf(
        "alipay_cn" to PaymentConfigBean.ProviderInfo("alipay_plus", false),
        "boost" to PaymentConfigBean.ProviderInfo("alipay_plus", false),
        "dana" to PaymentConfigBean.ProviderInfo("alipay_plus", false),
        "gcash" to PaymentConfigBean.ProviderInfo("alipay_plus", false),
        "grabpay_my" to PaymentConfigBean.ProviderInfo("alipay_plus", false),
        "grabpay_ph" to PaymentConfigBean.ProviderInfo("alipay_plus", false),
        "grabpay_sg" to PaymentConfigBean.ProviderInfo("alipay_plus", false),
        "maya" to PaymentConfigBean.ProviderInfo("alipay_plus", false),
        "ovo" to PaymentConfigBean.ProviderInfo("alipay_plus", false),
        "paynow" to PaymentConfigBean.ProviderInfo("alipay_plus", false),
        "qris" to PaymentConfigBean.ProviderInfo("alipay_plus", false),
        "tng" to PaymentConfigBean.ProviderInfo("alipay_plus", false),
        "rabbit_line_pay" to PaymentConfigBean.ProviderInfo("alipay_plus", false),
        "truemoney" to PaymentConfigBean.ProviderInfo("alipay_plus", false),
        "stripe" to PaymentConfigBean.ProviderInfo("stripe", false),
        "stripe_card" to PaymentConfigBean.ProviderInfo("stripe", false),
        "paypal" to PaymentConfigBean.ProviderInfo("braintree", false),
        "wechat_pay_app" to PaymentConfigBean.ProviderInfo("wechat_pay", false),
        "wechat_pay_h5" to PaymentConfigBean.ProviderInfo("wechat_pay", false),
        "alipay_cn_app" to PaymentConfigBean.ProviderInfo("alipay_cn", false),
        "alipay_cn_wap" to PaymentConfigBean.ProviderInfo("alipay_cn", false),
        "upi" to PaymentConfigBean.ProviderInfo("razer_gold",true),
        "netbanking" to PaymentConfigBean.ProviderInfo("razer_gold",true),
    )

}
