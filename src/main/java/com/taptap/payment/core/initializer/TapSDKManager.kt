/*
 * Exposes the Context, device ID and package name held by TapPaymentCoreStarter through the
 * ITapSDKManager interface. The Service annotation registers this class for lookup.
 */
package com.taptap.payment.core.initializer

import android.content.Context
import com.taptap.payment.protocol.ITapSDKManager
import com.taptap.sdk.servicemanager.annotation.Service

/**
 * 获取联合 SDK 的服务
 */
@Service
class TapSDKManager : ITapSDKManager {

    override fun getContext(): Context? =
        TapPaymentCoreStarter.getCurrentContext()

    override fun geDeviceID(): String = TapPaymentCoreStarter.getDeviceID()

    override fun getPackageName(): String = TapPaymentCoreStarter.getPackageName()

}
