/*
 * Registers the Alipay CN payment class as an implementation of the payment interface, returning a
 * one-entry map from that interface to a single-element set, in the same shape as the core
 * factory.
 */
package com.taptap.sdk.services

import com.taptap.payment.alipaycn.AlipayCNPayment
import com.taptap.payment.protocol.IPayment
import com.taptap.sdk.servicemanager.ServiceManager

class Third_party_payment_alipaycn_ServiceFactory {
    fun provide(): Map<Class<out ServiceManager.Service>, Set<Class<out ServiceManager.Service>>> {
        val result = mutableMapOf<Class<out ServiceManager.Service>, Set<Class<out ServiceManager.Service>>>()
        result[IPayment::class.java] = result.getOrPut(IPayment::class.java) {
            emptySet()
        } + AlipayCNPayment::class.java
        return result
    }
}
