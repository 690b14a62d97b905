/*
 * Runs the library end to end under Robolectric and prints each result. It starts
 * PaymentServerStandIn with two products, then initializes the kit, the payment core and IAP, in
 * that order. It then checks payment method support, queries product details, starts a billing
 * flow and opens its checkout page, queries unfinished purchases and sizes a view for each
 * orientation. Each asynchronous step sets a local variable from its callback, and waitFor idles
 * the main looper until that variable is set.
 */
package com.taptap.payment.example

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.taptap.payment.checkout.page.pay.PayPageActivity
import com.taptap.payment.core.api.TapTapPayment
import com.taptap.payment.core.initializer.TapPaymentCoreInitializer
import com.taptap.payment.iap.api.BillingFlowParams
import com.taptap.payment.iap.api.QueryProductDetailsParams
import com.taptap.payment.iap.api.bean.ProductDetails
import com.taptap.payment.iap.impl.TapTapIAPImpl
import com.taptap.payment.iap.initializers.TapIAPStarter
import com.taptap.payment.standin.PaymentServerStandIn
import com.taptap.sdk.initializer.api.option.TapTapSdkOptions
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.moment.model.Orientation
import com.taptap.sdk.moment.wrapper.ViewSizeUtils
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The host app's part, played under Robolectric: starts the payment server stand-in and the
 * library, then calls it and prints what each call returns. Nothing is paid.
 */
@RunWith(RobolectricTestRunner::class)
class PaymentExample {

    /**
     * Checks the condition before each 50 ms idle of the main looper and gives up after 30 s of
     * wall time without failing. After a timeout, the caller's next line sees the unset value; for
     * example, products still null makes products!! throw.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
    }

    @Test
    fun run() {
        // start returns the server itself, so url and stop below act on the running instance.
        val server = PaymentServerStandIn().start()
        server.addProduct("coins_100", "100 coins", "0.99", "USD")
        server.addProduct("coins_1000", "1000 coins", "8.99", "USD")
        println("payment server stand-in: ${server.url}")

        val app = RuntimeEnvironment.getApplication()
        TapTapKit.init(app)
        // The same client id "example-client" is passed here, to TapIAPStarter and to each IAP
        // query below.
        TapPaymentCoreInitializer().execute(app, TapTapSdkOptions("example-client"))
        TapIAPStarter.init(app, "example-client")
        // setup takes the activity through create, start and resume, so it can host the billing
        // flow and Robolectric records the activities it starts.
        val game = Robolectric.buildActivity(Activity::class.java).setup().get()

        for (method in listOf("alipay_cn_app", "paypal")) {
            println("isPaymentMethodSupported($method) = ${TapTapPayment.isPaymentMethodSupported(method)}")
        }

        val iap = TapTapIAPImpl()
        var products: List<ProductDetails>? = null
        val ids = listOf("coins_100", "coins_1000").map { QueryProductDetailsParams.Product(it) }
        // details.orEmpty() makes products non-null even when the query gives null details, so the
        // wait ends; an empty list then makes first() throw.
        iap.queryProductDetailsAsync(QueryProductDetailsParams(ids), "example-client") { result, details, unavailable ->
            println("queryProductDetailsAsync: $result $details unavailable=$unavailable")
            products = details.orEmpty()
        }
        waitFor { products != null }

        val params = BillingFlowParams(BillingFlowParams.ProductDetailsParams(products!!.first()), "player-1")
        // The TapPaymentResult that launchBillingFlow returns is printed at once; the listener
        // prints any later purchase update.
        println("launchBillingFlow: ${iap.launchBillingFlow(game, params) { result, purchase -> println("purchase: $result $purchase") }}")
        // peekNextStartedActivity leaves the intent queued; nextStartedActivity on the next line
        // takes it and builds PayPageActivity from that intent.
        waitFor { shadowOf(game).peekNextStartedActivity() != null }
        val page = Robolectric.buildActivity(PayPageActivity::class.java, shadowOf(game).nextStartedActivity).setup().get()
        // Reads the name view that PayPageActivity fills from the checkout's goods name.
        println("checkout page: ${page.javaClass.simpleName} showing ${page.findViewById<android.widget.TextView>(com.taptap.payment.core.R.id.pay_page_name).text}")

        // Set from the callback and polled by waitFor, like products above.
        var done = false
        iap.queryUnfinishedPurchaseAsync("example-client") { result, purchases ->
            println("queryUnfinishedPurchaseAsync: $result $purchases")
            done = true
        }
        waitFor { done }

        // The view has no parent, so its layoutParams are set by hand to 0 by 0; this lets width
        // and height be read after each update.
        val view = View(app).apply { layoutParams = ViewGroup.LayoutParams(0, 0) }
        for (orientation in Orientation.entries) {
            ViewSizeUtils.update(view, orientation)
            println("ViewSizeUtils.update($orientation): width=${view.layoutParams.width} height=${view.layoutParams.height}")
        }
        server.stop()
    }
}
