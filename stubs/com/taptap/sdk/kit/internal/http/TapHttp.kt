// Stand-in for the base kit's HTTP client (com.taptap.sdk.kit): builds the requests of one module;
// the server is the setting BASE_URL_PROPERTY (a system property), no address is fixed here.
package com.taptap.sdk.kit.internal.http

import com.taptap.sdk.kit.internal.http.param.AbsTapHttpParam
import com.taptap.sdk.kit.internal.http.param.TapHttpParam

class TapHttp private constructor(
    val module: String,
    val version: String,
    val logEnable: Boolean,
    val readTimeout: Long,
    val authorization: Boolean,
) {

    fun get(api: String): AbsTapHttpParam<*> = TapHttpParam(this, "GET", api)

    fun postJson(api: String): AbsTapHttpParam<*> = TapHttpParam(this, "POST", api)

    class Builder(private val module: String, private val version: String) {
        private var logEnable = false
        private var readTimeout = 15_000L
        private var authorization = false

        fun setLogEnable(enable: Boolean) = apply { logEnable = enable }

        fun readTimeout(millis: Long) = apply { readTimeout = millis }

        fun enableAuthorization() = apply { authorization = true }

        fun build() = TapHttp(module, version, logEnable, readTimeout, authorization)
    }

    companion object {
        const val BASE_URL_PROPERTY = "tap.http.baseUrl"

        fun newBuilder(module: String, version: String) = Builder(module, version)
    }
}
