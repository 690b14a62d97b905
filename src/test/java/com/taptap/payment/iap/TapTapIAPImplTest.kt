/*
 * Exercises TapTapIAPImpl against the test server. It covers querying product details, the billing
 * flow through PayPageActivity and the browser, sign-in failures, finishing a purchase, and
 * listing unfinished purchases. Before each test, the host starts and a coins product at 6.99 USD
 * is added; after each test, the user is logged out. onPurchase stores the last purchase and
 * result in volatile fields that waitUntil polls.
 */
package com.taptap.payment.iap

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import com.taptap.payment.TestHost
import com.taptap.payment.TestHost.server
import com.taptap.payment.TestHost.waitUntil
import com.taptap.payment.checkout.api.TapTapCheckOut
import com.taptap.payment.checkout.net.bean.CreateOrderRequestBean
import com.taptap.payment.checkout.page.pay.PayPageActivity
import com.taptap.payment.core.R
import com.taptap.payment.iap.api.BillingFlowParams
import com.taptap.payment.iap.api.FinishPurchaseParams
import com.taptap.payment.iap.api.QueryProductDetailsParams
import com.taptap.payment.iap.api.bean.ProductDetails
import com.taptap.payment.iap.api.bean.Purchase
import com.taptap.payment.iap.impl.TapTapIAPImpl
import com.taptap.payment.iap.net.IAPNet
import com.taptap.payment.protocol.bean.PurchaseInternalBean
import com.taptap.payment.protocol.bean.TapPaymentResponseCode
import com.taptap.payment.protocol.bean.TapPaymentResult
import com.taptap.payment.protocol.utils.TapPaymentLoginUtils
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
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
class TapTapIAPImplTest {

    private val iap = TapTapIAPImpl().apply { allowHardware = false }
    private lateinit var host: ActivityController<Activity>
    @Volatile private var result: TapPaymentResult? = null
    @Volatile private var purchase: Purchase? = null
    /**
     * The purchase is written before the result, so once a waiter sees the result, the purchase is
     * already in place.
     */
    private val onPurchase = { r: TapPaymentResult, p: Purchase? -> purchase = p; result = r }

    @Before
    fun start() {
        TestHost.start()
        host = Robolectric.buildActivity(Activity::class.java).setup()
        server.addProduct("coins", "Coins", "6.99", "USD")
    }

    @After
    fun reset() = TapPaymentLoginUtils.logout()

    @Test
    fun queryProductDetailsWithTheAppIcon() {
        // The returned details must take their icon from the server's app icon url.
        server.iconUrl = "https://icons.example/app.png"
        // One known id and one unknown id: the known one comes back as details, and the other
        // lands in the unavailable list.
        val ids = listOf("coins", "missing")
        var details: List<ProductDetails>? = null
        var unavailable: List<String>? = null
        iap.queryProductDetailsAsync(QueryProductDetailsParams(ids.map { QueryProductDetailsParams.Product(it) }), "test-client") { r, d, u ->
            result = r; details = d; unavailable = u
        }
        waitUntil { result != null }
        assertEquals(TapPaymentResponseCode.OK, result!!.responseCode)
        val coins = details!!.single()
        // 6.99 USD in micros: 6.99 × 1,000,000 = 6,990,000.
        assertEquals(6_990_000L, coins.oneTimePurchaseOfferDetails!!.priceAmountMicros)
        assertEquals("https://icons.example/app.png", coins.icon)
        assertEquals(listOf("missing"), unavailable)
    }

    @Test
    fun queryProductDetailsOfNoIdsAsksNothing() {
        val before = server.requests.size
        // With no ids, the callback answers ERROR before the call returns, so there is no wait.
        iap.queryProductDetailsAsync(QueryProductDetailsParams(emptyList()), "test-client") { r, _, _ -> result = r }
        assertEquals(TapPaymentResponseCode.ERROR, result!!.responseCode)
        // The server's request count is unchanged, so no request was sent.
        assertEquals(before, server.requests.size)
    }

    private fun openCheckout(icon: String? = null): ActivityController<PayPageActivity> {
        // Only the product id is needed to launch; the name is checked on the page, and icon is
        // used only by the icon test.
        val details = ProductDetails(productId = "coins", name = "Coins", description = "A bag of coins", icon = icon)
        val started = iap.launchBillingFlow(host.get(), BillingFlowParams(BillingFlowParams.ProductDetailsParams(details)), onPurchase)
        // The launch itself must report OK before the page opens.
        assertEquals(TapPaymentResponseCode.OK, started.responseCode)
        // The page is started asynchronously, so wait for its intent before building it.
        waitUntil { shadowOf(host.get()).peekNextStartedActivity() != null }
        return Robolectric.buildActivity(PayPageActivity::class.java, shadowOf(host.get()).nextStartedActivity).setup()
    }

    private fun payOnPage(paid: Boolean): String {
        val page = openCheckout()
        // The checkout's bizNo is the order id under which the server keeps the purchase.
        val orderId = TapTapCheckOut.current!!.params.bizNo
        assertEquals("Coins", page.get().findViewById<android.widget.TextView>(R.id.pay_page_name).text)
        val methods = page.get().findViewById<LinearLayout>(R.id.pay_page_methods)
        val buttons = (0 until methods.childCount).map { methods.getChildAt(it) as Button }
        // The page shows one button per method in this order, and index 1 is generic_web.
        assertEquals(listOf("alipay_cn_app", "generic_web", "wechat_pay_app"), buttons.map { it.text.toString() })
        buttons[1].performClick()
        // Both the host and the page go to the background during the browser step; the wait ends
        // once onPurchase gives a result.
        TestHost.browserRoundTrip(page.get(), listOf(host, page), inBrowser = { if (paid) server.setPaid(orderId) }) { result != null }
        return orderId
    }

    @Test
    fun aPurchaseThroughTheCheckoutPage() {
        val orderId = payOnPage(paid = true)
        // The billing flow signed the user in on its own.
        assertTrue(TapPaymentLoginUtils.hasLogin())
        assertEquals(TapPaymentResponseCode.OK, result!!.responseCode)
        // The purchase id is the checkout's order id.
        assertEquals(orderId, purchase!!.id)
        // A purchase that is paid but not yet finished reports PAID; finishPurchaseAsync is what
        // moves it to COMPLETED.
        assertEquals(PurchaseInternalBean.State.PAID, purchase!!.purchaseState)
    }

    @Test
    fun anUnpaidPurchaseEndsInError() {
        val orderId = payOnPage(paid = false)
        assertEquals(TapPaymentResponseCode.ERROR, result!!.responseCode)
        // An error result comes with no purchase.
        assertNull(purchase)
        // The unpaid order stays PAYMENT_PENDING on the server rather than being closed.
        assertEquals("PAYMENT_PENDING", server.order(orderId)!!.getString("state"))
    }

    @Test
    fun thePageShowsTheIconThroughCoilAndBackCancelsAndClosesTheOrder() {
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "icon.png")
        // A 4x4 PNG written to the cache dir serves as the icon, passed to the page as a file uri.
        file.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val page = openCheckout(icon = file.toURI().toString())
        val orderId = TapTapCheckOut.current!!.params.bizNo
        val icon = page.get().findViewById<ImageView>(R.id.pay_page_icon)
        waitUntil { icon.drawable != null }
        // The width 4 shows that this very file was decoded.
        assertEquals(4, (icon.drawable as BitmapDrawable).bitmap.width)
        // An icon that can't be loaded comes back as null.
        var missing: List<Bitmap?> = emptyList()
        // Loading a missing file through the checkout's image engine must call back with null.
        TapTapCheckOut.current!!.imageEngine.loadImage(File(file.parent, "missing.png").toURI().toString()) { missing = listOf(it) }
        waitUntil { missing.isNotEmpty() }
        assertEquals(listOf(null), missing)
        // A back press cancels the purchase: the result is USER_CANCELED, the page finishes, and
        // the order is closed on the server.
        @Suppress("DEPRECATION")
        page.get().onBackPressed()
        assertEquals(TapPaymentResponseCode.USER_CANCELED, result!!.responseCode)
        assertTrue(page.get().isFinishing)
        // The close happens asynchronously, so poll the server until the state is CLOSED.
        waitUntil { server.order(orderId)!!.getString("state") == "CLOSED" }
    }

    @Test
    fun launchBillingFlowRefusesAMissingActivityOrProduct() {
        // A null activity is refused at once with DEVELOPER_ERROR.
        assertEquals(TapPaymentResponseCode.DEVELOPER_ERROR, iap.launchBillingFlow(null, BillingFlowParams(null), onPurchase).responseCode)
        // Product details that are null are refused the same way, and neither call reaches
        // onPurchase.
        assertEquals(TapPaymentResponseCode.DEVELOPER_ERROR, iap.launchBillingFlow(host.get(), BillingFlowParams(BillingFlowParams.ProductDetailsParams(null)), onPurchase).responseCode)
        assertNull(result)
    }

    @Test
    fun aCancelledOrFailedSignInEndsTheBillingFlow() {
        val params = BillingFlowParams(BillingFlowParams.ProductDetailsParams(ProductDetails(productId = "coins")))
        // A cancelled sign-in must end the flow with LOGIN_CANCEL.
        TapPaymentLoginUtils.nextLogin = TapPaymentLoginUtils.NextLogin.CANCEL
        iap.launchBillingFlow(host.get(), params, onPurchase)
        waitUntil { result != null }
        assertEquals(TapPaymentResponseCode.LOGIN_CANCEL, result!!.responseCode)
        // Cleared so the second wait sees only the second flow's result.
        result = null
        // A failed sign-in must end the flow with LOGIN_ERROR.
        TapPaymentLoginUtils.nextLogin = TapPaymentLoginUtils.NextLogin.FAIL
        iap.launchBillingFlow(host.get(), params, onPurchase)
        waitUntil { result != null }
        assertEquals(TapPaymentResponseCode.LOGIN_ERROR, result!!.responseCode)
    }

    private fun paidOrder(): PurchaseInternalBean {
        // Creates the coins order for player-1 directly and marks it paid, without going through
        // the page.
        val order = runBlocking { IAPNet.Orders.create(CreateOrderRequestBean("coins", "player-1")) }.getOrThrow()
        server.setPaid(order.id)
        return order
    }

    @Test
    fun finishAPurchase() {
        val order = paidOrder()
        // Finishing takes the order id together with its purchase token.
        iap.finishPurchaseAsync(FinishPurchaseParams(order.id, order.purchaseToken), onPurchase)
        waitUntil { result != null }
        assertEquals(TapPaymentResponseCode.OK, result!!.responseCode)
        assertEquals(PurchaseInternalBean.State.COMPLETED, purchase!!.purchaseState)
    }

    @Test
    fun queryTheSignedInAccountsUnfinishedPurchases() {
        var purchases: List<Purchase>? = null
        iap.queryUnfinishedPurchaseAsync("test-client") { r, p -> result = r; purchases = p }
        // While signed out, the query answers OK with an empty list before returning, so there is
        // no wait.
        assertEquals(TapPaymentResponseCode.OK to emptyList<Purchase>(), result!!.responseCode to purchases)
        // Signs in with a callback that ignores both outcomes; waitUntil checks hasLogin instead.
        TapPaymentLoginUtils.login(host.get(), object : com.taptap.sdk.kit.internal.callback.TapTapCallback<String> {
            override fun onSuccess(result: String) {}
            override fun onFail(exception: com.taptap.sdk.kit.internal.exception.TapTapException) {}
        })
        waitUntil { TapPaymentLoginUtils.hasLogin() }
        // The paid order is created after the sign-in.
        val order = paidOrder()
        result = null
        iap.queryUnfinishedPurchaseAsync("test-client") { r, p -> result = r; purchases = p }
        waitUntil { result != null }
        // The new paid order is the only unfinished purchase listed.
        assertEquals(listOf(order.id), purchases!!.map { it.id })
    }
}
