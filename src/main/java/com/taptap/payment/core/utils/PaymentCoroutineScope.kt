package com.taptap.payment.core.utils

import com.taptap.payment.protocol.utils.report
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

internal object PaymentCoroutineScope {

    /**
     * Set by init at the start; a failing job is reported and does not cancel the others.
     */
    lateinit var scope: CoroutineScope

    fun init() {
        scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + CoroutineExceptionHandler { _, e -> e.report() })
    }
}

internal val paymentScope: CoroutineScope
    get() = PaymentCoroutineScope.scope
