package com.taptap.payment

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.taptap.payment.core.initializer.TapPaymentCoreInitializer
import com.taptap.payment.core.initializer.TapPaymentCoreStarter
import com.taptap.payment.core.payments.GenericActivity
import com.taptap.payment.iap.initializers.TapIAPStarter
import com.taptap.payment.standin.PaymentServerStandIn
import com.taptap.sdk.initializer.api.option.TapTapSdkOptions
import com.taptap.sdk.kit.internal.TapTapKit
import java.lang.ref.WeakReference
import java.time.Duration
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf

/**
 * Plays the host app: one payment server stand-in for the run, and the host's start.
 */
object TestHost {

    val server: PaymentServerStandIn by lazy { PaymentServerStandIn().start() }

    fun start(): Application {
        val app = RuntimeEnvironment.getApplication()
        server
        TapTapKit.init(app)
        TapPaymentCoreInitializer().execute(app, TapTapSdkOptions("test-client"))
        TapIAPStarter.init(app, "test-client")
        // The start runs once a process; each test has an application of its own.
        TapPaymentCoreStarter.context = WeakReference(app)
        return app
    }

    /**
     * The user pays in the browser that GenericActivity, started by [opener], opens: the app goes
     * to the background, [inBrowser] runs, and the app comes back, through [returnUri] if given.
     */
    fun browserRoundTrip(
        opener: Activity,
        background: List<ActivityController<*>>,
        returnUri: Uri? = null,
        inBrowser: () -> Unit = {},
        done: () -> Boolean,
    ): Intent {
        waitUntil { shadowOf(opener).peekNextStartedActivity() != null }
        val generic = Robolectric.buildActivity(GenericActivity::class.java, shadowOf(opener).nextStartedActivity).setup()
        val browser = shadowOf(generic.get()).nextStartedActivity
        inBrowser()
        background.forEach { it.pause().stop() }
        generic.pause().stop()
        returnUri?.let { generic.newIntent(Intent(Intent.ACTION_VIEW, it)) }
        generic.restart().resume()
        waitUntil(condition = done)
        generic.pause().stop().destroy()
        return browser
    }

    /** Runs the main looper, its clock included, until the condition holds. */
    fun waitUntil(timeoutMillis: Long = 30_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (!condition()) {
            if (System.currentTimeMillis() > end) fail("timed out")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }
}
