// Stand-in for the base kit's request (com.taptap.sdk.kit): query parameters and a JSON body.
package com.taptap.sdk.kit.internal.http.param

import com.taptap.sdk.kit.internal.http.TapHttp
import org.json.JSONObject

abstract class AbsTapHttpParam<P : AbsTapHttpParam<P>>(
    val http: TapHttp,
    val method: String,
    val api: String,
) {
    val queries = linkedMapOf<String, String>()
    var body: JSONObject? = null
        private set

    @Suppress("UNCHECKED_CAST")
    fun addQuery(key: String, value: String): P = apply { queries[key] = value } as P

    @Suppress("UNCHECKED_CAST")
    fun addBody(body: JSONObject): P = apply { this.body = body } as P
}

class TapHttpParam(http: TapHttp, method: String, api: String) :
    AbsTapHttpParam<TapHttpParam>(http, method, api)
