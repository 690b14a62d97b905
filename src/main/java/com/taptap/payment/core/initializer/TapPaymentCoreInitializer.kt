/*
 * Startup task that passes the application Context, client ID, a network implementation and an
 * open-log channel to TapPaymentCoreStarter. The annotation orders it after the login initializer
 * it names.
 */
package com.taptap.payment.core.initializer

import android.content.Context
import com.taptap.payment.core.net.impl.PaymentSDKNetImpl
import com.taptap.sdk.common.services.OpenLogService
import com.taptap.sdk.initializer.api.option.TapTapSdkOptions
import com.taptap.sdk.kit.internal.openlog.ITapOpenlog
import com.taptap.sdk.servicemanager.ServiceManager
import com.taptap.sdk.servicemanager.utils.ServiceManagerComponent
import com.taptap.sdk.startup.annotation.Initialize
import com.taptap.sdk.startup.task.InitializeTask

@Initialize(dependsOn = ["com.taptap.sdk.login.internal.LoginInitializeTask"])
class TapPaymentCoreInitializer : InitializeTask {

    /**
     * Referencing ServiceManagerComponent forces that object's initialization before the service
     * lookups below.
     */
    init {
        ServiceManagerComponent
    }

    private val coreService by lazy {
        ServiceManager.getService(
            OpenLogService::class.java
        ) as OpenLogService
    }
    /**
     * Lazy, so the OpenLogService lookup and obtainOpenlog call happen only when execute reads
     * this value. A null result is passed on to the starter as is.
     */
    private val openLogImpl: ITapOpenlog? by lazy {
        coreService.obtainOpenlog(
            "TapPayment",
            "4.5.9"
        )
    }
    override fun execute(context: Context, options: TapTapSdkOptions) {
        TapPaymentCoreStarter.init(
            context = context.applicationContext,
            clientId = options.clientId,
            paymentNetExternal = PaymentSDKNetImpl(),
            openLog = openLogImpl
        )
    }

}
