/*
 * Drives a browser-based payment step and reports its outcome through a result callback, then
 * finishes. On the first resume it opens the payment URL from the launching intent in a browser
 * and removes that URL extra, so any later pass goes to result handling instead. When the app
 * comes back to the foreground and stays there for one second, the lifecycle callback runs that
 * later pass. In that pass, the auth-code path checks the redirect URI delivered through
 * onNewIntent, takes the code from it and authorizes the order over the network; the other path
 * reports success directly. All coroutines run in one main-thread scope that is cancelled on
 * destroy.
 */
package com.taptap.payment.core.payments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle

import com.taptap.payment.core.R
import com.taptap.payment.core.net.impl.PaymentNetProxy
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.payment.protocol.track.TapPaymentTechnologyTrack
import com.taptap.sdk.base.utils.lifecycle.TapActivityLifecycleCallbacks
import com.taptap.sdk.base.utils.lifecycle.TapActivityLifecycleTracker
import com.taptap.sdk.kit.internal.utils.localize.TapLocalizeUtil

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class GenericActivity : Activity() {
    private var orderId: String? = null

    private var method: String? = null

    /**
     * Chooses the auth-code path in processPayment; it is read from the launching intent and kept
     * across state restore.
     */
    private var needAuthCode = false

    /**
     * Name of the query parameter on the redirect URI that holds the auth code; an intent extra
     * can replace this default.
     */
    private var authKey = "authCode"

    /**
     * Set after the first onResume, so later resumes such as returning from the browser don't
     * reopen the URL; those passes come from the foreground callback instead.
     */
    private var singletonFlag = false

    private val job = SupervisorJob()
    private val scope = CoroutineScope(Dispatchers.Main + job)

    /**
     * Cleared on background, so a delayed foreground pass is skipped if the app leaves before the
     * delay ends.
     */
    private val shouldExecuteForeground: AtomicBoolean = AtomicBoolean(true)

    private val lifecycleCallbacks = object : TapActivityLifecycleCallbacks {
        //  app在前台超过1S再决定是否关闭界面
        override fun onForeground(context: Context) {
            super.onForeground(context)
            shouldExecuteForeground.set(true) // 标记为应该执行
            // Example: foreground at 0 ms and background at 400 ms set the flag to false, so the
            // check at 1000 ms skips processPayment.
            scope.launch {
                delay(1000)
                if (shouldExecuteForeground.get()) { // 检查是否应该执行
                    processPayment()
                }
            }
        }

        override fun onBackground(context: Context) {
            super.onBackground(context)
            shouldExecuteForeground.set(false) // 标记为不应该执行

        }
    }

    /**
     * Passes null for success or the throwable for failure to the callback, if there is one, and
     * finishes the activity in both cases.
     */
    internal fun returnResult(result: Throwable?) {
        getGenericResultCallback()?.onResult(result)
        finish()
    }

    public override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(TapLocalizeUtil.wrapperContext(newBase))
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Later reads of intent, including intent.data in processAutoDebitAdd and the URL extra in
        // processPayment, see this newer intent.
        setIntent(intent)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // These keys match the ones written in onSaveInstanceState.
        orderId = savedInstanceState.getString("order")
        method = savedInstanceState.getString("method")
        needAuthCode = savedInstanceState.getBoolean("needAuthCode", false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Paired with the unregister call in onDestroy.
        TapActivityLifecycleTracker.registerActivityLifecycleCallbacks(lifecycleCallbacks)
        intent.extras?.getString(GenericPayment.ARG_TRANSACTION_KEY)?.let {
            orderId = it
        }
        intent.extras?.getString(GenericPayment.ARG_METHOD_KEY)?.let {
            method = it
        }
        intent.extras?.getBoolean(GenericPayment.ARG_NEED_AUTH_CODE_KEY, false)?.let {
            needAuthCode = it
        }

        intent.extras?.getString(GenericPayment.ARG_GENERIC_AUTH_KEY_STRING, "authCode")?.let {
            authKey = it
        }
    }

    override fun onResume() {
        super.onResume()
        if (singletonFlag) {
            return
        }
        processPayment()
        singletonFlag = true
    }

    internal fun processPayment() {
        // Only the first pass finds this extra, because it is removed right after the browser is
        // launched.
        val url = intent.extras?.getString(GenericPayment.ARG_URL_KEY)
        if (url != null) {
            TapPaymentTechnologyTrack.PaymentDuration.openUrlTime()
            val uri = Uri.parse(url)
            val intent = Intent(Intent.ACTION_VIEW, uri)
            intent.addCategory(Intent.CATEGORY_BROWSABLE)
            startActivity(intent)
            // 移除url参数
            this.intent.removeExtra(GenericPayment.ARG_URL_KEY)
            return
        }

        // Order id comes from the launch extra or the restored state; without it, the pass reports
        // failure at once.
        if (orderId == null) {
            TapPaymentTechnologyTrack.PaymentDuration.endType("payment_activity_intent_data_null", "orderId is null")
            returnResult(
                PaymentException(
                    code = ErrorCode.PAYMENT_FAILED,
                    message = getString(R.string.page_purchase_on_payment_failed)
                )
            )
            return
        } else if (needAuthCode) {
            processAutoDebitAdd()
        } else
            processCheckOut()
        // Runs after either path has been started, including when the auth-code path has already
        // reported an early failure.
        TapPaymentTechnologyTrack.PaymentDuration.returnUrlTime()
    }

    private fun processAutoDebitAdd() {
        val returnUri = Uri.parse(GenericPayment.RESULT_URL)
        val intentUri = intent.data
        // Returning to the foreground without a redirect intent ends here with a failure.
        if (intent.data == null) {
            TapPaymentTechnologyTrack.PaymentDuration.endType("return_data_is_null", "Intent data is null")
            returnResult(
                PaymentException(
                    code = ErrorCode.PAYMENT_FAILED,
                    message = "Intent data is null"
                )
            )
            return
        }
        // 只比较scheme、host和path
        val uriIllegal = (intentUri == null || intentUri.scheme != returnUri.scheme
                || intentUri.host != returnUri.host
                || intentUri.path != returnUri.path)
        if (uriIllegal) {
            TapPaymentTechnologyTrack.PaymentDuration.endType("return_data_is_un_law_full", "return_data_is_un_law_full")
            returnResult(
                PaymentException(
                    code = ErrorCode.PAYMENT_FAILED,
                    message = getString(R.string.page_purchase_on_payment_failed)
                )
            )
            return
        }
        // Reads the parameter named by authKey; if that parameter is absent, the result is null
        // and the pass fails.
        val authCode = intent.data?.getQueryParameter(authKey)
        if (authCode == null) {
            TapPaymentTechnologyTrack.PaymentDuration.endType("return_data_auth_code_is_null", "return_data_auth_code_is_null")
            returnResult(
                PaymentException(
                    code = ErrorCode.PAYMENT_FAILED,
                    message = getString(R.string.page_purchase_on_payment_failed)
                )
            )
            return
        }

        scope.launch {
            TapPaymentTechnologyTrack.PaymentDuration.confirmPurchaseRequestTime()
            // processPayment only calls this method when orderId is non-null, so the empty
            // fallback only satisfies the nullable type.
            PaymentNetProxy.authorize(orderId ?: "", authCode).onFailure {
                TapPaymentTechnologyTrack.PaymentDuration.endType("confirm_error", it.message ?: "")
                withContext(Dispatchers.Main) {
                    returnResult(it)
                }
            } .onSuccess {
                withContext(Dispatchers.Main) {
                    returnResult(null)
                }
            }
        }
    }

    private fun processCheckOut() {
        // Makes no network call: it records the request time and reports success.
        scope.launch {
            TapPaymentTechnologyTrack.PaymentDuration.confirmPurchaseRequestTime()
            withContext(Dispatchers.Main) {
                returnResult(null)
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // authKey is not stored here; onCreate reads it again from the intent.
        outState.putString("order", orderId)
        outState.putString("method", method)
        outState.putBoolean("needAuthCode", needAuthCode)
        super.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels any pending delayed foreground pass and any authorize coroutine still running in
        // scope.
        job.cancel()
        TapActivityLifecycleTracker.unregisterActivityLifecycleCallbacks(lifecycleCallbacks)
    }
}
