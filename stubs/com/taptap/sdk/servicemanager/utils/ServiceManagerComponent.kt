// Stand-in for the base kit's generated service list (com.taptap.sdk.servicemanager): referencing
// it registers the services of the payment modules' factories and the kit's openlog service.
package com.taptap.sdk.servicemanager.utils

import com.taptap.sdk.common.services.OpenLogService
import com.taptap.sdk.common.services.TapOpenLogService
import com.taptap.sdk.servicemanager.ServiceManager
import com.taptap.sdk.services.Core_ServiceFactory
import com.taptap.sdk.services.Third_party_payment_alipaycn_ServiceFactory
import com.taptap.sdk.services.Third_party_payment_wechat_ServiceFactory

object ServiceManagerComponent {
    init {
        ServiceManager.register(Core_ServiceFactory().provide())
        ServiceManager.register(Third_party_payment_alipaycn_ServiceFactory().provide())
        ServiceManager.register(Third_party_payment_wechat_ServiceFactory().provide())
        ServiceManager.register(mapOf(OpenLogService::class.java to setOf(TapOpenLogService::class.java)))
    }
}
