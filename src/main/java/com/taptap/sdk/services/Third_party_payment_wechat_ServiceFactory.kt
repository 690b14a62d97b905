/*
 * Registers the WeChat payment class under the payment interface, returning a one-entry map whose
 * single-element set can sit alongside other payment registrations for the same key.
 */
package com.taptap.sdk.services

import com.taptap.payment.protocol.IPayment
import com.taptap.payment.wechat.WechatPayment
import com.taptap.sdk.servicemanager.ServiceManager

class Third_party_payment_wechat_ServiceFactory {
    fun provide(): Map<Class<out ServiceManager.Service>, Set<Class<out ServiceManager.Service>>> {
        val result = mutableMapOf<Class<out ServiceManager.Service>, Set<Class<out ServiceManager.Service>>>()
        result[IPayment::class.java] = result.getOrPut(IPayment::class.java) {
            emptySet()
        } + WechatPayment::class.java
        return result
    }
}
