package com.taptap.payment

import com.taptap.payment.core.api.TapTapPayment
import com.taptap.payment.core.initializer.TapPaymentCoreStarter
import com.taptap.payment.core.payments.GenericPayment
import com.taptap.payment.core.payments.PaymentManager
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
        assertEquals(setOf("generic", "alipay_cn", "wechat_pay"), PaymentManager.paymentProviders.keys)
        assertTrue(PaymentManager.paymentProviders["generic"] is GenericPayment)
        assertTrue(TapTapPayment.isPaymentMethodSupported("ALIPAY_CN_APP"))
        assertFalse(TapTapPayment.isPaymentMethodSupported("paypal"))
    }
}
