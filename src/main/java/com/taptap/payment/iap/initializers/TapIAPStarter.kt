/*
 * Keeps the IAP setup state for the whole process: the first init stores a weakly held context and
 * the client ID and marks the object as initialised. Later calls are recorded but change nothing.
 */
package com.taptap.payment.iap.initializers

import android.content.Context
import com.taptap.payment.protocol.track.PaymentTrackManager
import com.taptap.sdk.kit.internal.TapLogger
import java.lang.ref.WeakReference

/**
 * TapIAP 内部初始化对象
 */
object TapIAPStarter {
    const val TAG = "TapIAPInternal"

    /**
     * Held weakly, so get() can return null once the context is collected.
     */
    var context: WeakReference<Context> = WeakReference(null)
    private var clientId: String? = ""

    @Volatile
    private var hasInited = false

    /**
     * 初始化
     * @param context 上下文
     * @param clientId 客户端ID
     */
    fun init(context: Context, clientId: String) {
        // Runs before the guard, so repeated init calls are recorded too.
        PaymentTrackManager.traceBusiness(
            mapOf(
                "action" to "init"
            )
        )

        if (hasInited) {
            TapLogger.logd(TAG, "TapPaymentInternal has been inited")
            return
        }

        this.hasInited = true
        this.context = WeakReference(context)
        this.clientId = clientId
    }

    /**
     * 应用ID
     */
    fun getClientId(): String? {
        return clientId;
    }

    /**
     * 是否已初始化
     */
    fun hasInited(): Boolean {
        return hasInited
    }

}
