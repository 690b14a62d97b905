/*
 * Holds process-wide payment SDK state: a one-time init flag, a weak Context reference and the
 * client ID. init stores these, then starts the coroutine scope, tracking and the payment API in
 * that order. Other payment classes read the Context, package name and device ID from here, and
 * each falls back when the reference is empty. The api value is read once from a content provider
 * and cached.
 */
package com.taptap.payment.core.initializer

import android.content.Context
import android.net.Uri
import android.os.Process
import com.taptap.payment.core.api.TapTapPayment
import com.taptap.payment.core.net.IPaymentNetExternal
import com.taptap.payment.core.utils.PaymentCoroutineScope
import com.taptap.payment.protocol.track.PaymentTrackManager
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.identifier.TapIdentifierUtil
import com.taptap.sdk.kit.internal.openlog.ITapOpenlog
import java.lang.ref.WeakReference
import kotlin.LazyThreadSafetyMode

internal object TapPaymentCoreStarter {
    const val TAG = "TapPaymentInternal"

    /**
     * Volatile so a thread calling hasInit sees the value written by init.
     */
    @Volatile
    private var hasInit: Boolean = false
    /**
     * Weak so this singleton does not keep the Context alive. TapPaymentCoreInitializer stores the
     * applicationContext here.
     */
    var context: WeakReference<Context> = WeakReference(null)

    private var clientId: String? = ""

    //region paymentProvider

    private val tapSdkConfigProviderUri: Uri by lazy(LazyThreadSafetyMode.NONE) {
        Uri.Builder().apply {
            scheme("content")
            appendPath("null_tap_sdk_config_payment_provider")
            authority("com.tds.sdkTapSdkConfig.null_tap_payment_provider")
        }.build()
    }
    private val paymentProviderUri: Uri by lazy(LazyThreadSafetyMode.NONE) {
        Uri.Builder().apply {
            scheme("content")
            appendPath("null_payment_provider")
            authority("com.tds.sdk.null_payment_provider")
        }.build()
    }

    /**
     * Queries the provider's api path once and caches the result. It stays 0 when there is no
     * Context, the cursor is null, there are no rows, or there is no data column. Because the
     * value is lazy, reading it before init caches 0 for the life of the process.
     */
    val api: Int by lazy() {
        var api = 0
        val cursor = context.get()?.contentResolver?.query(
            paymentProviderUri.buildUpon().appendPath("api").build(),
            null, null, null, null
        )
        // use closes the cursor when there is one and also accepts a null cursor.
        cursor.use {
            if (it == null) {
                TapLogger.loge(TAG, "api cursor is null")
            } else if (it.moveToFirst()) {
                val columnIndex = it.getColumnIndex("data")
                if (columnIndex >= 0) {
                    api = it.getInt(columnIndex)
                }
            } else {
                TapLogger.logd(TAG, "pid:${Process.myPid()}:Get api No Records Found")
            }
        }
        api
    }

    //endregion
    fun hasInit() = hasInit
    fun getCurrentContext(): Context? = context.get()
    fun getPackageName(): String = getCurrentContext()?.packageName ?: "unknown"
    fun getDeviceID(): String {
        return context.get()?.run {
            TapIdentifierUtil.getDeviceId(this)
        } ?: "unknown"
    }

    fun init(
        context: Context,
        clientId: String,
        paymentNetExternal: IPaymentNetExternal,
        openLog: ITapOpenlog?,
    ) {
        // Second and later calls return early, so their arguments are discarded.
        if (hasInit) {
            TapLogger.logd(TAG, "TapPaymentInternal has been inited")
            return
        }
        this.hasInit = true
        this.context = WeakReference(context)
        this.clientId = clientId
        PaymentCoroutineScope.init()
        PaymentTrackManager.init(openLog)
        TapTapPayment.init(context, paymentNetExternal)
    }

}
