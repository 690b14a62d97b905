/*
 * Runs a payment for the "generic" provider through a separate activity. getTradeCreationParams
 * sends device data and a result URL for trade creation. processPayment then validates the
 * provider parameters, starts GenericActivity with the URL and order details, and suspends until a
 * result arrives. That result comes back through the callback registered in init, which completes
 * the shared asyncResult deferred with null on success or a Throwable on failure. register must
 * supply a live Activity before processPayment runs. preparePayment should run before each payment
 * so a result left from an earlier one is not reused.
 */
package com.taptap.payment.core.payments

import android.app.Activity
import android.content.Intent
import com.taptap.payment.core.exception.GenericErrorConvert
import com.taptap.payment.core.initializer.TapPaymentCoreStarter
import com.taptap.payment.protocol.IPayment
import com.taptap.payment.protocol.bean.PaymentMethodBean
import com.taptap.payment.protocol.bean.ProcessPaymentParamsBean
import com.taptap.payment.protocol.bean.ProviderParamsBean
import com.taptap.payment.protocol.bean.TapTapTransaction
import com.taptap.payment.protocol.bean.TradeCreationParams
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.payment.protocol.track.TapPaymentTechnologyTrack.PaymentDuration
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.kit.internal.utils.DeviceUtils
import com.taptap.sdk.servicemanager.annotation.Service
import java.lang.ref.WeakReference
import java.util.TimeZone
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromJsonElement

@Service
class GenericPayment : IPayment {
    /**
     * Held weakly so this object does not keep the Activity alive; every use checks get() for
     * null.
     */
    private var context: WeakReference<Activity?> = WeakReference(null)

    /**
     * Completed once per payment: null means success, a Throwable means failure.
     */
    private var asyncResult: CompletableDeferred<Throwable?> = CompletableDeferred()

    init {
        // The callback reads the asyncResult property each time it fires, so after preparePayment
        // swaps in a new deferred, results go to the new one; completing an already-completed
        // deferred has no effect.
        setGenericResultCallback(object : GenericResultInternalCallback {
            override fun onResult(result: Throwable?) {
                asyncResult.complete(result)
            }
        })
    }

    override val provider: String
        get() = PROVIDER

    /**
     * Produces a JSON object of strings, for example
     * {"osType":"ANDROID","timeZone":"Asia/Shanghai",...}; the screen entries appear only while
     * the registered Activity is still alive.
     */
    private fun deviceData(): String {
        val data = HashMap<String, String>()
        data[OS_TYPE_KEY] = OS_TYPE_VALUE
        data[DEVICE_TOKEN_ID_KEY] = TapPaymentCoreStarter.getDeviceID()
        data[TIME_ZONE_KEY] = TimeZone.getDefault().id
        data[DEVICE_BRAND_KEY] = DeviceUtils.getDeviceBrand()
        data[DEVICE_MODEL_KEY] = DeviceUtils.getDeviceModel()
        context.get()?.let {
            // Index 0 of getDeviceSize is sent as height and index 1 as width.
            data[SCREEN_HEIGHT_KEY] = DeviceUtils.getDeviceSize(it)[0].toString()
            data[SCREEN_WIDTH_KEY] = DeviceUtils.getDeviceSize(it)[1].toString()
        }
        return Json.encodeToString(data)
    }

    override fun register(activity: Activity) {
        this.context = WeakReference(activity)
    }

    override fun preparePayment() {
        super.preparePayment()
        // Cancelling makes any coroutine still awaiting the old deferred throw
        // CancellationException, which processPayment reports as PAYMENT_CANCEL.
        asyncResult.cancel()
        asyncResult = CompletableDeferred()
    }


    override suspend fun getTradeCreationParams(): TradeCreationParams =
        TradeCreationParams(deviceData(), RESULT_URL)


    override suspend fun processPayment(
        transaction: TapTapTransaction,
        processInfo: ProcessPaymentParamsBean
    ): Result<TapTapTransaction> {
        val checkResult = checkParams(processInfo)
        if (checkResult.isFailure) {
            return Result.failure(
                checkResult.exceptionOrNull() ?: PaymentException(
                    ErrorCode.UNKNOWN,
                    "Generic checkResult failed"
                )
            )
        }
        val content = checkResult.getOrThrow()

        // The intent is built and the activity started on the main thread, and only while the
        // Activity reference is still set.
        withContext(Dispatchers.Main) {
            val intent = Intent(context.get(), GenericActivity::class.java).apply {
                context.get()?.let {
                    putExtra(ARG_URL_KEY, content.url)
                    // The transaction id travels under the key "order".
                    putExtra(ARG_TRANSACTION_KEY, transaction.transactionId)
                    putExtra(ARG_METHOD_KEY, processInfo.method)
                    // True only when the method type is AUTO_DEBIT_ADD.
                    putExtra(
                        ARG_NEED_AUTH_CODE_KEY,
                        processInfo.methodType == PaymentMethodBean.Type.AUTO_DEBIT_ADD
                    )
                    // Falls back to "authCode" when the provider gives no authCodeField.
                    putExtra(
                        ARG_GENERIC_AUTH_KEY_STRING, content.authCodeField ?: "authCode"
                    )

                    it.startActivity(this)
                }
            }
        }

        // Suspends on IO until the result callback fires. A null result returns the same
        // transaction as success, and a non-null one is thrown so the catch below maps it.
        return withContext(Dispatchers.IO) {
            try {
                val result = asyncResult.await()
                if (result != null) {
                    throw result
                }
                Result.success(transaction)
            } catch (e: Throwable) {
                // PaymentException passes through unchanged, cancellation becomes PAYMENT_CANCEL,
                // and anything else becomes PAYMENT_FAILED with its message or an empty string.
                Result.failure(when (e) {
                    is PaymentException -> e
                    is CancellationException -> PaymentException(
                        ErrorCode.PAYMENT_CANCEL,
                        "GenericPayment CancellationException"
                    )
                    else -> PaymentException(ErrorCode.PAYMENT_FAILED, e.message?:"")
                })
            }
        }
    }

    /**
     * Checks run in order: parsable content, no provider error, a URL, then a live Activity. Each
     * failure ends the PaymentDuration track as "provider_error" before returning.
     */
    private fun checkParams(processInfo: ProcessPaymentParamsBean): Result<ProviderParamsBean.Generic> {
        val content = try {
            processInfo.providerParams?.let {
                TapJson.json.decodeFromJsonElement<ProviderParamsBean.Generic>(it)
            }
        } catch (e: Exception) {
            TapLogger.loge("TapJson", throwable = e)
            null
        }

        if (content == null) {
            PaymentDuration.endType("provider_error", "ALIPAY CONTENT is null")
            return Result.failure(
                PaymentException(
                    ErrorCode.PAYMENT_PARAMS_ERROR,
                    "Generic CONTENT is null, method: ${processInfo.method}"
                )
            )
        }
        if (content.error != null) {
            PaymentDuration.endType("provider_error", content.error ?: "")
            return Result.failure(
                PaymentException(
                    ErrorCode.PAYMENT_FAILED,
                    GenericErrorConvert.explain(
                        context.get(),
                        content.error ?: "unknown error"
                    )
                )
            )
        }
        if (content.url == null) {
            PaymentDuration.endType("provider_error", "Generic open_url is null")
            return Result.failure(PaymentException(ErrorCode.PAYMENT_FAILED, "Generic open_url is null"))
        }

        if (context.get() == null) {
            PaymentDuration.endType("provider_error", "Generic context is null")
            return Result.failure(PaymentException(ErrorCode.PAYMENT_FAILED, "Generic context is null"))
        }

        return Result.success(content)
    }

    companion object {

        const val TAG = "GenericPayment"

        const val PROVIDER = "generic"

        private const val OS_TYPE_KEY = "osType"

        private const val OS_TYPE_VALUE = "ANDROID"

        private const val DEVICE_BRAND_KEY = "deviceBrand"

        private const val DEVICE_MODEL_KEY = "deviceModel"

        private const val SCREEN_HEIGHT_KEY = "screenHeight"

        private const val SCREEN_WIDTH_KEY = "screenWidth"

        private const val DEVICE_TOKEN_ID_KEY = "deviceTokenId"

        private const val TIME_ZONE_KEY = "timeZone"

        const val ARG_URL_KEY = "url"

        const val ARG_TRANSACTION_KEY = "order"

        const val ARG_METHOD_KEY = "method"

        const val ARG_NEED_AUTH_CODE_KEY = "needAuthCode"

        const val ARG_GENERIC_AUTH_KEY_STRING = "genericAuthKey"

        const val ARG_ERROR_KEY = "error"

        /**
         * Built once, when the companion object is initialized, from the host package name.
         */
        val RESULT_URL =
            "com.taptap.payment://${TapPaymentCoreStarter.getPackageName()}/generic/result"
    }
}
