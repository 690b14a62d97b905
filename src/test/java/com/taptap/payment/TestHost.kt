package com.taptap.payment

import android.app.Application
import android.os.Looper
import com.taptap.payment.core.initializer.TapPaymentCoreInitializer
import com.taptap.payment.core.initializer.TapPaymentCoreStarter
import com.taptap.payment.iap.initializers.TapIAPStarter
import com.taptap.payment.standin.PaymentServerStandIn
import com.taptap.sdk.initializer.api.option.TapTapSdkOptions
import com.taptap.sdk.kit.internal.TapTapKit
import java.lang.ref.WeakReference
import java.time.Duration
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Plays the host app: one payment server stand-in for the run, and the host's start.
 */
object TestHost {

    val server: PaymentServerStandIn by lazy { PaymentServerStandIn().start() }

    fun start(): Application {
        val app = RuntimeEnvironment.getApplication()
        org.robolectric.shadows.ShadowLog.stream = System.out
        server
        TapTapKit.init(app)
        TapPaymentCoreInitializer().execute(app, TapTapSdkOptions("test-client"))
        TapIAPStarter.init(app, "test-client")
        // The start runs once a process; each test has an application of its own.
        TapPaymentCoreStarter.context = WeakReference(app)
        return app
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
