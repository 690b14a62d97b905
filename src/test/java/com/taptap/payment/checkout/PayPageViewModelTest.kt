/*
 * Checks PayPageViewModel's guards with a null constructor argument and no server. An empty method
 * ends in a PurchaseError saying "Payment method is empty". Confirming with no transaction ends in
 * one saying "Transaction is empty". The error is read back from savePurchaseStatus.
 */
package com.taptap.payment.checkout

import android.app.Activity
import com.taptap.payment.checkout.net.entity.PurchaseStatusEnum
import com.taptap.payment.checkout.page.pay.PayPageViewModel
import com.taptap.payment.protocol.bean.PaymentMethodBean
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PayPageViewModelTest {

    /**
     * Built and set up once per test instance; pay and confirm both take it as their activity.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Test
    fun anEmptyMethodFailsAndOnlyTheFirstPayCounts() {
        val viewModel = PayPageViewModel(null)
        viewModel.pay(activity, PaymentMethodBean(""))
        // This second pay has a valid method but must not replace the first status, so the saved
        // error still names the empty method.
        viewModel.pay(activity, PaymentMethodBean("generic_web"))
        val status = viewModel.savePurchaseStatus as PurchaseStatusEnum.PurchaseError
        assertEquals("Payment method is empty", status.err.message)
    }

    @Test
    fun confirmingNoTransactionFails() {
        val viewModel = PayPageViewModel(null)
        // A null transaction with a valid method isolates the transaction check.
        viewModel.confirm(activity, null, PaymentMethodBean("generic_web"))
        val status = viewModel.savePurchaseStatus as PurchaseStatusEnum.PurchaseError
        assertEquals("Transaction is empty", status.err.message)
    }
}
