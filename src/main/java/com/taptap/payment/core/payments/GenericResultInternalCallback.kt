package com.taptap.payment.core.payments

/**
 * How GenericActivity hands the web payment's result back to GenericPayment: null is success.
 */
internal interface GenericResultInternalCallback {
    fun onResult(result: Throwable?)
}

@Volatile
private var genericResultCallback: GenericResultInternalCallback? = null

internal fun setGenericResultCallback(callback: GenericResultInternalCallback?) {
    genericResultCallback = callback
}

internal fun getGenericResultCallback(): GenericResultInternalCallback? = genericResultCallback
