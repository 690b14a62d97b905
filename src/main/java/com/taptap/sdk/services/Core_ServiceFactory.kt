/*
 * Builds a map from service interfaces to the sets of classes that implement them, registering one
 * implementation each for the SDK manager, network request and payment interfaces.
 */
package com.taptap.sdk.services

import com.taptap.payment.core.initializer.TapSDKManager
import com.taptap.payment.core.net.impl.IPayNetReqDefaultImpl
import com.taptap.payment.core.payments.GenericPayment
import com.taptap.payment.protocol.INetReq
import com.taptap.payment.protocol.IPayment
import com.taptap.payment.protocol.ITapSDKManager
import com.taptap.sdk.servicemanager.ServiceManager

class Core_ServiceFactory {
    fun provide(): Map<Class<out ServiceManager.Service>, Set<Class<out ServiceManager.Service>>> {
        val result = mutableMapOf<Class<out ServiceManager.Service>, Set<Class<out ServiceManager.Service>>>()
        // On this fresh map getOrPut always yields the empty default, so each key ends with a
        // one-element set; a repeated key would add to its set instead of replacing it.
        result[ITapSDKManager::class.java] = result.getOrPut(ITapSDKManager::class.java) {
            emptySet()
        } + TapSDKManager::class.java
        result[INetReq::class.java] = result.getOrPut(INetReq::class.java) {
            emptySet()
        } + IPayNetReqDefaultImpl::class.java
        result[IPayment::class.java] = result.getOrPut(IPayment::class.java) {
            emptySet()
        } + GenericPayment::class.java
        return result
    }
}
