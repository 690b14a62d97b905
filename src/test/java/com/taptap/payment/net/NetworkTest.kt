/*
 * Exercises the payment library's network calls against the local HTTP server held by TestHost. It
 * covers PaymentSDKNetImpl's checkout calls, IAPNet's product and order calls, and the rules they
 * share for mapping errors, retrying and confirming. Each test builds its own trades or orders
 * through the small helpers, all priced from the products that start() adds. Where a call has to
 * wait for a payment, payLater marks it paid from another thread while the call is still running.
 * Request counts are always taken as a difference of the server's path log before and after the
 * call under test.
 */
package com.taptap.payment.net

import com.taptap.payment.TestHost
import com.taptap.payment.TestHost.server
import com.taptap.payment.checkout.net.bean.CreateOrderRequestBean
import com.taptap.payment.core.api.bean.TapTapQueryInfoRequestBean
import com.taptap.payment.core.net.bean.CreateTradeRequestBean
import com.taptap.payment.core.net.impl.PaymentSDKNetImpl
import com.taptap.payment.core.net.impl.confirmPaidCall
import com.taptap.payment.core.payments.PaymentManager
import com.taptap.payment.iap.net.IAPNet
import com.taptap.payment.iap.net.getOrderDetail
import com.taptap.payment.protocol.bean.PaymentBusinessType
import com.taptap.payment.protocol.bean.PaymentMethodBean
import com.taptap.payment.protocol.bean.PurchaseInternalBean
import com.taptap.payment.protocol.bean.PurchaseInternalBean.State
import com.taptap.payment.protocol.bean.TapTapPriceBean
import com.taptap.payment.protocol.bean.TapTapTransaction.TransactionState
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.payment.protocol.utils.TapPaymentLoginUtils
import com.taptap.payment.wechat.WechatPayment
import com.taptap.sdk.kit.internal.bean.TapHttpResponseError
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NetworkTest {

    /**
     * JUnit creates a new test instance for each test method, so every test gets its own
     * PaymentSDKNetImpl.
     */
    private val net = PaymentSDKNetImpl()
    /**
     * Every trade from newTrade carries this price, and the create-trade test expects to read back
     * an equal bean.
     */
    private val price = TapTapPriceBean("6.00", "CNY", "¥6.00")

    @Before
    fun start() {
        TestHost.start()
        // Both products must exist before any test runs: newOrder buys "net-gem", and the batching
        // test expects these two ids to be the only available ones.
        server.addProduct("net-gem", "Net gem", "6.00", "CNY")
        server.addProduct("net-coin", "Net coin", "1.00", "CNY")
    }

    /**
     * Clears the signed-in open id after each test, so no test starts signed in because of an
     * earlier one.
     */
    @After
    fun signOut() = TapPaymentLoginUtils.logout()

    /**
     * A random suffix keeps references apart, so looking a trade up by its reference order id can
     * only find this test's trade.
     */
    private fun ref() = "net-" + UUID.randomUUID()

    /**
     * getOrThrow makes a failed creation fail the calling test at once, rather than leaving a
     * later assertion to trip over it.
     */
    private suspend fun newTrade(reference: String = ref(), method: String = "alipay_cn_app", returnUrl: String? = null) =
        net.createTrade(CreateTradeRequestBean(null, reference, PaymentBusinessType.DEFAULT, method, "CHECKOUT_PAYMENT",
            price = price, description = "A gem", paramsReturnUrl = returnUrl)).getOrThrow()

    private suspend fun newTradeId() = newTrade().transaction.transactionId

    /**
     * The custom id is null here; ordersCreateOrdersTheProductWithTheCustomId covers the case
     * where it is set.
     */
    private suspend fun newOrder(): PurchaseInternalBean =
        IAPNet.Orders.create(CreateOrderRequestBean("net-gem", null)).getOrThrow()

    /**
     * If the result succeeded, exceptionOrNull gives null and the cast throws, so the test still
     * fails, but with a cast error rather than an assertion message.
     */
    private fun assertCode(code: ErrorCode, result: Result<*>) =
        assertEquals(code, (result.exceptionOrNull() as PaymentException).code)

    /**
     * Compares exact path strings, so query parameters do not split the count for one endpoint.
     */
    private fun calls(path: String) = server.requests.count { it == path }

    /**
     * The thread is not joined. The call under test has to keep polling for longer than 500 ms to
     * see the trade or order become paid.
     */
    private fun payLater(id: String) = Thread { Thread.sleep(500); server.setPaid(id) }.start()

    // --- core: PaymentSDKNetImpl, one test per call

    @Test
    fun providerParamsReachTheirProviders() {
        // The provider params arrive asynchronously after the config refresh, which is why the
        // test waits for them instead of asserting straight away.
        PaymentManager.refreshConfig()
        val wechat = PaymentManager.paymentProviders["wechat_pay"] as WechatPayment
        TestHost.waitUntil { wechat.params != null }
        assertEquals("wechat_pay-stand-in", wechat.params!!.jsonObject["app_id"]!!.jsonPrimitive.content)
    }

    @Test
    fun createTradeSendsTheTradeAndReadsTheTransactionAndTheProvidersParams() = runBlocking {
        val reference = ref()
        // "generic_web" maps to the provider "generic", whose params hold a web page URL that
        // carries the return URL.
        val trade = newTrade(reference, "generic_web", "app://back")
        assertEquals(reference, trade.transaction.referenceOrderId)
        assertEquals(TransactionState.PROCESSING, trade.transaction.status)
        assertEquals(price, trade.transaction.price)
        assertEquals("generic", trade.transaction.method!!.provider)
        assertEquals("A gem", trade.transaction.description)
        assertTrue(trade.providerParams!!.jsonObject["open_url"]!!.jsonPrimitive.content.endsWith("return_url=app%3A%2F%2Fback"))
    }

    @Test
    fun queryPayInfoSendsTheChosenMethodAndReadsItsParams() = runBlocking {
        val id = newTradeId()
        // The chosen method and its type come back on the transaction, with the provider resolved
        // from the method name.
        val info = net.queryPayInfo(TapTapQueryInfoRequestBean(id, "wechat_pay_app", PaymentMethodBean.Type.AUTO_DEBIT_ADD)).getOrThrow()
        assertEquals(PaymentMethodBean("wechat_pay_app", "wechat_pay", PaymentMethodBean.Type.AUTO_DEBIT_ADD), info.transaction.method)
        // For a non-generic provider the params carry the transaction id rather than a URL.
        assertEquals(id, info.providerParams!!.jsonObject["transaction_id"]!!.jsonPrimitive.content)
    }

    @Test
    fun confirmPaidByTheReferenceOrderIdWaitsForThePayment() = runBlocking {
        val reference = ref()
        val id = newTrade(reference).transaction.transactionId
        payLater(id)
        // Only the reference order id is given. The call is expected to return once payLater has
        // marked the trade paid, about 500 ms later, with the SUCCESS status.
        val confirmed = net.confirmPaid(null, null, reference).getOrThrow()
        assertEquals(id, confirmed.transactionId)
        assertEquals(TransactionState.SUCCESS, confirmed.status)
    }

    @Test
    fun refundRefundsAPaidTransaction() = runBlocking {
        val id = newTradeId()
        // The trade has to be paid first, because refunding an unpaid transaction fails with
        // ORDER_NOT_APPROVED.
        server.setPaid(id)
        assertEquals(TransactionState.REFUNDED, net.refund(null, id, null).getOrThrow().status)
    }

    // --- iap: IAPNet

    @Test
    fun productsQueryAsksInBatchesOf100() = runBlocking {
        // 1 + 249 + 1 = 251 ids. Batches of 100 give 100, 100 and 51, so three requests, with
        // "net-gem" in the first batch and "net-coin" in the last.
        val ids = arrayOf("net-gem") + Array(249) { "net-none-$it" } + "net-coin"
        val before = calls("/iap/v1/products")
        val products = IAPNet.Products.query(ids, "test-client").getOrThrow()
        assertEquals(3, calls("/iap/v1/products") - before)
        // The batches' results are expected to be merged in the order the ids were asked, and the
        // unavailable ids the same way.
        assertEquals(listOf("net-gem", "net-coin"), products.list.map { it.productId })
        assertEquals(ids.filter { it.startsWith("net-none-") }, products.unavailableProductIds)
    }

    @Test
    fun ordersCreateOrdersTheProductWithTheCustomId() = runBlocking {
        val order = IAPNet.Orders.create(CreateOrderRequestBean("net-gem", "custom-1")).getOrThrow()
        assertEquals("net-gem", order.productId)
        assertEquals(State.PAYMENT_PENDING, order.state)
        assertEquals("6.00", order.price.amount)
        // The custom id passed to create is expected to be stored as the order's "extra" field on
        // the server.
        assertEquals("custom-1", server.order(order.id)!!.getString("extra"))
    }

    @Test
    fun ordersGetPollsTheInfoOfAnUnknownOrderUntilItsTimeout() = runBlocking {
        val order = newOrder()
        // A known order is answered by its first detail request.
        assertEquals(order.id, IAPNet.Orders.get(order.id).getOrThrow().id)
        val before = calls("/order/v1/detail")
        // After the polls run out, an unknown order is expected to give ORDER_VERIFY_ERROR, not
        // the not-found code.
        assertCode(ErrorCode.ORDER_VERIFY_ERROR, IAPNet.Orders.get("net-no-such-order", totalTimeout = 3_000))
        // A call a poll, and a second poll after 2 s.
        assertEquals(2, calls("/order/v1/detail") - before)
    }

    @Test
    fun getOrderDetailWaitsForThePayment() = runBlocking {
        val order = newOrder()
        payLater(order.id)
        // The order is still pending when the call starts, so getOrderDetail has to keep asking
        // until payLater marks it PAID.
        assertEquals(State.PAID, getOrderDetail(order.id).getOrThrow().state)
    }

    // --- the rules

    @Test
    fun theErrorEnvelopeBecomesAnErrorCode() = runBlocking {
        // Over HTTP, through each response handler: a business code the library knows.
        assertCode(ErrorCode.ORDER_ENTITY_NOT_FOUND, net.queryPayInfo(TapTapQueryInfoRequestBean("net-no-such")))
        assertCode(ErrorCode.ORDER_ENTITY_NOT_FOUND, net.confirmPaid(null, "net-no-such", null))
        assertCode(ErrorCode.ORDER_ENTITY_NOT_FOUND, IAPNet.Orders.create(CreateOrderRequestBean("net-no-such", null)))
        assertCode(ErrorCode.ORDER_ENTITY_NOT_FOUND, getOrderDetail("net-no-such"))
        // Called directly: the envelopes the server stand-in never sends.
        for (handle in listOf(net::handleFailedResult, IAPNet::handleFailedResult)) {
            // Only the error string and the numeric code matter to the mapping; the message "m" is
            // arbitrary.
            fun code(error: String, code: Int? = null) = (handle(TapHttpResponseError(code, error, "m")) as PaymentException).code
            assertEquals(ErrorCode.TIME_NOT_SYNC, code("invalid_time"))
            assertEquals(ErrorCode.NOT_LOGIN, code("access_denied"))
            // A business code that matches no known ErrorCode is expected to fall back to
            // NETWORK_ERROR.
            assertEquals(ErrorCode.NETWORK_ERROR, code("business_code_error", 99_999))
        }
    }

    @Test
    fun confirmFailsUnlessTheTransactionSucceeded() = runBlocking {
        val id = newTradeId()
        // On the still unpaid trade, the single confirm call reports ORDER_NOT_APPROVED. Once the
        // trade is canceled, confirmPaid is expected to give ORDER_VERIFY_ERROR instead.
        assertCode(ErrorCode.ORDER_NOT_APPROVED, net.confirmPaidCall(null, id, null))
        net.cancel(null, id, null).getOrThrow()
        assertCode(ErrorCode.ORDER_VERIFY_ERROR, net.confirmPaid(null, id, null))
    }

    @Test
    fun confirmWithNeitherIdSendsNothing() = runBlocking {
        val before = calls("/checkout/v1/confirm")
        // Only a merchant id is given. The unchanged request count shows the missing ids are
        // rejected before any HTTP request is made.
        assertCode(ErrorCode.PAYMENT_PARAMS_ERROR, net.confirmPaid("merchant", null, null))
        assertEquals(before, calls("/checkout/v1/confirm"))
    }

    @Test
    fun retryRetriesIOExceptionsAndTheRetryCodeOnly() = runBlocking {
        // Both retry helpers are given ORDER_NOT_APPROVED as their retry code and must behave the
        // same way.
        val retries: List<suspend (suspend () -> Result<String>) -> Result<String>> = listOf(
            { net.retry(ErrorCode.ORDER_NOT_APPROVED, it) },
            { IAPNet.retry(ErrorCode.ORDER_NOT_APPROVED, it) },
        )
        for (retry in retries) {
            // Calls made and milliseconds taken, for a call that fails so and then succeeds.
            suspend fun run(vararg failures: Throwable): Pair<Int, Long> {
                var calls = 0
                val start = System.currentTimeMillis()
                // The n-th call fails with the n-th failure and later calls succeed. For example,
                // run(IOException()) fails once, succeeds on the second call and returns calls =
                // 2.
                retry { failures.getOrNull(calls++)?.let { Result.failure(it) } ?: Result.success("ok") }
                return calls to System.currentTimeMillis() - start
            }
            for (failure in listOf(IOException(), PaymentException(ErrorCode.ORDER_NOT_APPROVED, ""))) {
                val (calls, millis) = run(failure)
                assertEquals(2, calls)
                // The 1000 to 1900 ms window expects exactly one wait of about a second before the
                // single retry.
                assertTrue("$millis ms", millis in 1_000..1_900)
            }
            val other = PaymentException(ErrorCode.NETWORK_ERROR, "")
            // Five failures are supplied so that any unwanted retry would also fail. One call and
            // under 500 ms shows there was no retry and no wait.
            val (calls, millis) = run(other, other, other, other, other)
            assertEquals(1, calls)
            assertTrue("$millis ms", millis < 500)
        }
    }

    @Test
    fun getOrderDetailSucceedsOnlyOnAPaidOrCompletedOrder() = runBlocking {
        val pending = newOrder()
        // A pending order is not yet approved. A closed order is expected to fail verification,
        // while a finished, COMPLETED order is accepted.
        assertCode(ErrorCode.ORDER_NOT_APPROVED, getOrderDetail(pending.id))
        val closed = newOrder()
        IAPNet.Orders.close(closed.id).getOrThrow()
        assertCode(ErrorCode.ORDER_VERIFY_ERROR, getOrderDetail(closed.id))
        server.setPaid(pending.id)
        // finish needs the purchase token that create returned, and the order must already be
        // paid.
        IAPNet.Orders.finish(pending.id, pending.purchaseToken!!).getOrThrow()
        assertEquals(State.COMPLETED, getOrderDetail(pending.id).getOrThrow().state)
    }
}
