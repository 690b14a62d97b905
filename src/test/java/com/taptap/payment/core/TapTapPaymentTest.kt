/*
 * Exercises TapTapPayment end to end against the test server under Robolectric. Before each test,
 * the host is started, a host Activity is built and a gem product at 6.00 CNY is added. A Recorder
 * listener captures the created, successful and failed transactions. waitUntil then drives the
 * main looper until one of them is set. Browser payments go through TestHost.browserRoundTrip,
 * which opens GenericActivity, sends the app to the background and brings it back. After each
 * test, the user is logged out and the alipay_cn provider's paid flag is cleared, so later tests
 * start signed out and unpaid.
 */
package com.taptap.payment.core

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.taptap.payment.TestHost
import com.taptap.payment.TestHost.server
import com.taptap.payment.TestHost.waitUntil
import com.taptap.payment.alipaycn.AlipayCNPayment
import com.taptap.payment.checkout.net.bean.CreateOrderRequestBean
import com.taptap.payment.core.api.TapTapPayment
import com.taptap.payment.core.api.TapTapPaymentListener
import com.taptap.payment.core.api.bean.TapTapPayInfoBean
import com.taptap.payment.core.api.bean.TapTapQueryInfoRequestBean
import com.taptap.payment.core.api.pay
import com.taptap.payment.core.exception.GenericErrorConvert
import com.taptap.payment.core.payments.GenericPayment
import com.taptap.payment.core.payments.PaymentManager
import com.taptap.payment.iap.net.IAPNet
import com.taptap.payment.protocol.bean.PaymentBusinessType
import com.taptap.payment.protocol.bean.PaymentMethodBean
import com.taptap.payment.protocol.bean.TapTapPriceBean
import com.taptap.payment.protocol.bean.TapTapTransaction
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.payment.protocol.utils.TapPaymentLoginUtils
import com.taptap.payment.standin.PaymentAppStandIn
import com.taptap.payment.core.utils.SharedPreferencesHelper
import com.taptap.sdk.kit.internal.http.TapHttp
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class TapTapPaymentTest {

    /**
     * Fields are volatile so values written by the payment's callbacks are visible to the test
     * thread that polls them; onProcess is ignored.
     */
    private class Recorder : TapTapPaymentListener {
        @Volatile var created: TapTapTransaction? = null
        @Volatile var success: TapTapTransaction? = null
        @Volatile var failure: PaymentException? = null
        override fun onCreated(transaction: TapTapTransaction) { created = transaction }
        override fun onProcess(transaction: TapTapTransaction) {}
        override fun onSuccess(transaction: TapTapTransaction) { success = transaction }
        override fun onFailure(transaction: TapTapTransaction?, e: PaymentException) { failure = e }
    }

    private lateinit var host: ActivityController<Activity>
    /**
     * JUnit builds a new test instance per test, so each test gets a fresh Recorder; only the loop
     * in the sign-in test must clear failure by hand.
     */
    private val listener = Recorder()

    @Before
    fun start() {
        TestHost.start()
        host = Robolectric.buildActivity(Activity::class.java).setup()
        // Every payment here buys gem at 6.00 CNY, matching price().
        server.addProduct("gem", "Gem", "6.00", "CNY")
    }

    @After
    fun reset() {
        // Undoes the sign-in that payments perform and the paid flag that payANewTradeSignsInFirst
        // sets.
        TapPaymentLoginUtils.logout()
        (PaymentManager.paymentProviders["alipay_cn"] as AlipayCNPayment).paid = false
    }

    /**
     * Creates the order directly through IAPNet, so a test starts from an existing transaction id;
     * it fails if creation fails or returns no id.
     */
    private fun newTransactionId(): String =
        runBlocking { IAPNet.Orders.create(CreateOrderRequestBean("gem", null)) }.getOrThrow().transactionId!!

    /**
     * The same amount and currency the gem product was added with, plus its display text.
     */
    private fun price() = TapTapPriceBean("6.00", "CNY", "¥6.00")

    /** Pays in the browser: GenericActivity opens it, the app goes to the background and comes back. */
    private fun payInBrowser(transactionId: String, type: PaymentMethodBean.Type?, returnUri: Uri?, paid: Boolean): Intent {
        // Paying with a transaction id and generic_web acts on an existing trade. The type may be
        // null, or AUTO_DEBIT_ADD for the auth code tests.
        TapTapPayment.pay(host.get(), TapTapQueryInfoRequestBean(transactionId, "generic_web", type), listener)
        // The server marks the trade paid only inside the browser step, and only when paid is
        // true. Only the host is sent to the background, and the round trip ends at the first
        // success or failure.
        return TestHost.browserRoundTrip(host.get(), listOf(host), returnUri, { if (paid) server.setPaid(transactionId) }) {
            listener.success != null || listener.failure != null
        }
    }

    @Test
    fun payAnExistingTransactionInTheBrowser() {
        val transactionId = newTransactionId()
        // No return uri is given, so the app simply comes back from the browser.
        val browser = payInBrowser(transactionId, null, null, paid = true)
        // The browser is opened with a VIEW intent.
        assertEquals(Intent.ACTION_VIEW, browser.action)
        // The opened url carries the transaction id as a query parameter.
        assertTrue(browser.data.toString().contains("transaction_id=$transactionId"))
        // The success reports the SUCCESS state the server now holds.
        assertEquals(TapTapTransaction.TransactionState.SUCCESS, listener.success!!.status)
    }

    @Test
    fun anUnpaidTransactionFailsAfterTheBrowser() {
        // The server never marks this trade paid, so on return the payment fails with
        // PAYMENT_FAILED and no success is recorded.
        payInBrowser(newTransactionId(), null, null, paid = false)
        assertNull(listener.success)
        assertEquals(ErrorCode.PAYMENT_FAILED, listener.failure!!.code)
    }

    @Test
    fun autoDebitAddAuthorizesWithTheReturnedAuthCode() {
        val transactionId = newTransactionId()
        // The app returns through GenericPayment.RESULT_URL with authCode=code-1. That code must
        // reach the server as the transaction's auth_code.
        payInBrowser(transactionId, PaymentMethodBean.Type.AUTO_DEBIT_ADD, Uri.parse("${GenericPayment.RESULT_URL}?authCode=code-1"), paid = true)
        assertTrue(listener.success != null)
        assertEquals("code-1", server.transaction(transactionId)!!.getString("auth_code"))
    }

    @Test
    fun autoDebitAddRejectsAReturnUrlOfAnotherPath() {
        val transactionId = newTransactionId()
        // Same query, but /generic/result is swapped for /other, giving a url ending in
        // /other?authCode=code-2.
        val returnUri = Uri.parse(GenericPayment.RESULT_URL.replace("/generic/result", "/other") + "?authCode=code-2")
        payInBrowser(transactionId, PaymentMethodBean.Type.AUTO_DEBIT_ADD, returnUri, paid = true)
        // Even though the server has the trade paid, the return through another path fails the
        // payment, and no auth_code is stored.
        assertEquals(ErrorCode.PAYMENT_FAILED, listener.failure!!.code)
        assertFalse(server.transaction(transactionId)!!.has("auth_code"))
    }

    @Test
    fun payANewTradeSignsInFirst() {
        (PaymentManager.paymentProviders["alipay_cn"] as AlipayCNPayment).paid = true
        // Delegates everything to the Recorder, except that it marks the trade paid on the server
        // as soon as it is created.
        val paying = object : TapTapPaymentListener by listener {
            override fun onCreated(transaction: TapTapTransaction) = server.setPaid(transaction.transactionId)
        }
        // A new trade identified by its reference order id on alipay_cn_app, started while signed
        // out.
        TapTapPayment.pay(payInfo("ref-signed-in", "alipay_cn_app"), paying)
        waitUntil { listener.success != null || listener.failure != null }
        // The pay leaves the user signed in.
        assertTrue(TapPaymentLoginUtils.hasLogin())
        // The success carries the reference order id passed in payInfo.
        assertEquals("ref-signed-in", listener.success!!.referenceOrderId)
    }

    @Test
    fun aCancelledOrFailedSignInFailsThePayment() {
        // Each pair is a scripted sign-in outcome and the error code it must produce: a cancel
        // becomes PAYMENT_CANCEL, and a failure becomes NOT_LOGIN.
        for ((login, code) in listOf(
            TapPaymentLoginUtils.NextLogin.CANCEL to ErrorCode.PAYMENT_CANCEL,
            TapPaymentLoginUtils.NextLogin.FAIL to ErrorCode.NOT_LOGIN,
        )) {
            TapPaymentLoginUtils.nextLogin = login
            // The listener is shared by both rounds, so the first round's failure is cleared.
            listener.failure = null
            TapTapPayment.pay(payInfo("ref-not-signed-in", "alipay_cn_app"), listener)
            // The failure must already be there once the main looper is idle, without polling.
            shadowOf(Looper.getMainLooper()).idle()
            assertFalse(TapPaymentLoginUtils.hasLogin())
            // Neither created nor success may be set: no trade is created without a sign-in.
            assertNull(listener.created ?: listener.success)
            assertEquals(code, listener.failure?.code)
        }
    }

    @Test
    fun aMethodWhoseProviderIsNotRegisteredIsNotSupported() {
        // paypal has no registered provider.
        assertFalse(TapTapPayment.isPaymentMethodSupported("paypal"))
        // Unless it is flagged generic: the generic provider pays it.
        val config = PaymentManager.methodToProviderMap
        // The server now lists upi under razer_gold, a provider that is not registered, with the
        // generic flag set to true.
        server.methods["upi"] = "razer_gold" to true
        try {
            PaymentManager.refreshConfig()
            // refreshConfig updates the map asynchronously, so wait until the map holds upi.
            waitUntil { PaymentManager.methodToProviderMap.orEmpty().containsKey("upi") }
            // The generic flag alone makes upi supported.
            assertTrue(TapTapPayment.isPaymentMethodSupported("upi"))
        } finally {
            server.methods.remove("upi")
            // Restoring the saved map and the server's list keeps upi out of later tests.
            PaymentManager.methodToProviderMap = config
        }
        // Paying with an unsupported method fails with NOT_SUPPORT_PAYMENT, with no browser step.
        TapTapPayment.pay(payInfo("ref-paypal", "paypal"), listener)
        waitUntil { listener.failure != null }
        assertEquals(ErrorCode.NOT_SUPPORT_PAYMENT, listener.failure!!.code)
    }

    @Test
    fun registerPaymentAddsAProvider() {
        // Registering a provider named braintree makes paypal supported, where it was not before.
        TapTapPayment.registerPayment(object : PaymentAppStandIn("braintree") {})
        try {
            assertTrue(TapTapPayment.isPaymentMethodSupported("paypal"))
        } finally {
            // Removed by its name so paypal is unsupported again for other tests.
            PaymentManager.paymentProviders.remove("braintree")
        }
    }

    @Test
    fun confirmAndCancelTransactions() = runBlocking {
        val paid = newTransactionId()
        server.setPaid(paid)
        // A paid transaction can be confirmed, but cancelling it must fail.
        assertTrue(TapTapPayment.confirmTransaction(null, paid, null).getOrThrow())
        assertTrue(TapTapPayment.cancelTransaction(null, paid, null).isFailure)
        val unpaid = newTransactionId()
        // An unpaid transaction can be cancelled, and the server then records its status as
        // CANCELED.
        assertTrue(TapTapPayment.cancelTransaction(null, unpaid, null).getOrThrow())
        assertEquals("CANCELED", server.transaction(unpaid)!!.getString("status"))
    }

    @Test
    fun genericErrorConvertExplainsTheProvidersCodes() {
        val app = RuntimeEnvironment.getApplication()
        // Each known provider code maps to its own string resource, resolved even with a null
        // context. An unknown code such as SOMETHING_ELSE falls back to the generic payment-failed
        // text.
        assertEquals(app.getString(R.string.payment_error_balance_is_insufficient), GenericErrorConvert.explain(null, "USER_BALANCE_NOT_ENOUGH"))
        assertEquals(app.getString(R.string.payment_error_account_anomaly), GenericErrorConvert.explain(null, "RISK_REJECT"))
        assertEquals(app.getString(R.string.payment_error_account_transaction_limit_exceeded), GenericErrorConvert.explain(null, "PAYMENT_COUNT_EXCEED_LIMIT"))
        assertEquals(app.getString(R.string.page_purchase_on_payment_failed), GenericErrorConvert.explain(null, "SOMETHING_ELSE"))
    }

    @Test
    fun thePaymentConfigIsCachedAndRestoredOnTheNextStart() {
        // Starts again so this test runs init itself instead of relying on the before-test start.
        val app = TestHost.start()
        // A method known only to the server, so finding it later proves the cached config
        // answered.
        server.methods["cached_only"] = "wechat_pay" to false
        try {
            PaymentManager.init(app)
            // init fetches the config in the background and saves it as a string under
            // METHOD_TO_PROVIDER_KEY; wait until that string includes cached_only.
            waitUntil { SharedPreferencesHelper.getString(app, PaymentManager.METHOD_TO_PROVIDER_KEY, null)?.contains("cached_only") == true }
        } finally {
            // From here on the server no longer lists cached_only.
            server.methods.remove("cached_only")
        }
        // The next start can't reach the server: the cached config answers.
        System.setProperty(TapHttp.BASE_URL_PROPERTY, server.url + "/unreachable")
        try {
            // Clearing the in-memory map forces the next init to rebuild it.
            PaymentManager.methodToProviderMap = null
            // Requests now go under /unreachable, so the support check below can only succeed from
            // the saved preferences.
            PaymentManager.init(app)
            assertTrue(TapTapPayment.isPaymentMethodSupported("cached_only"))
        } finally {
            // Restores the base url so later tests reach the server again.
            System.setProperty(TapHttp.BASE_URL_PROPERTY, server.url)
        }
    }

    /**
     * Builds a new-trade request from the host activity, the reference order id, the DEFAULT
     * business type, the given method, CHECKOUT_PAYMENT, the 6.00 CNY price and the description "A
     * gem".
     */
    private fun payInfo(referenceOrderId: String, method: String) = TapTapPayInfoBean(
        host.get(), null, referenceOrderId, PaymentBusinessType.DEFAULT, method,
        PaymentMethodBean.Type.CHECKOUT_PAYMENT, null, null, price(), "A gem", null
    )
}
