/*
 * Robolectric tests that the host start, run through TestHost, registers the payment providers and
 * the core services. The first test checks the provider keys and which methods count as supported.
 * The second test creates a real order on the test server and authorizes it through the INetReq
 * service.
 */
package com.taptap.payment

import com.taptap.payment.TestHost.server
import com.taptap.payment.checkout.net.bean.CreateOrderRequestBean
import com.taptap.payment.core.api.TapTapPayment
import com.taptap.payment.core.initializer.TapPaymentCoreStarter
import com.taptap.payment.core.payments.GenericPayment
import com.taptap.payment.core.payments.PaymentManager
import com.taptap.payment.iap.net.IAPNet
import com.taptap.payment.protocol.INetReq
import com.taptap.payment.protocol.ITapSDKManager
import com.taptap.sdk.kit.internal.identifier.TapIdentifierUtil
import com.taptap.sdk.servicemanager.ServiceManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun startRegistersTheFactoriesServicesAndAnswersFromTheMethodMap() {
        TestHost.start()
        assertTrue(TapPaymentCoreStarter.hasInit())
        // The start must register exactly these three providers; adding or removing one changes
        // this set.
        assertEquals(setOf("generic", "alipay_cn", "wechat_pay"), PaymentManager.paymentProviders.keys)
        // The generic key must hold the GenericPayment provider itself.
        assertTrue(PaymentManager.paymentProviders["generic"] is GenericPayment)
        // A method the config maps to a registered provider is supported; paypal has no registered
        // provider, so it is not.
        assertTrue(TapTapPayment.isPaymentMethodSupported("ALIPAY_CN_APP"))
        assertFalse(TapTapPayment.isPaymentMethodSupported("paypal"))
    }

    @Test
    fun theCoreServicesAnswer() = runBlocking {
        val app = TestHost.start()
        val sdk = ServiceManager.getService(ITapSDKManager::class.java)!!
        // The SDK service reports the package of the application the start was given.
        assertEquals(app.packageName, sdk.getPackageName())
        // The device id from the SDK service must match the one the identifier utility derives for
        // the same app.
        assertEquals(sdk.geDeviceID(), TapIdentifierUtil.getDeviceId(app))
        server.addProduct("service-gem", "Gem", "1.00", "CNY")
        // Creates the order through IAPNet so the authorization has a server-side transaction to
        // act on; the test fails if the order has no transaction id.
        val transactionId = IAPNet.Orders.create(CreateOrderRequestBean("service-gem", null)).getOrThrow().transactionId!!
        val authorized = ServiceManager.getService(INetReq::class.java)!!.authorOrder(transactionId, "nonce-1")
        assertEquals(transactionId, authorized.getOrThrow().transactionId)
        // The nonce passed to authorOrder must be stored by the server as the transaction's
        // auth_code.
        assertEquals("nonce-1", server.transaction(transactionId)!!.getString("auth_code"))
    }
}
