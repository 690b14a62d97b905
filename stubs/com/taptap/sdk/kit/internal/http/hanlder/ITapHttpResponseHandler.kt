// Stand-in for the base kit's response handler (com.taptap.sdk.kit): a Result ends the call,
// null hands the data on to the parser's decoder.
package com.taptap.sdk.kit.internal.http.hanlder

import com.taptap.sdk.kit.internal.bean.TapHttpResponse
import kotlinx.serialization.json.JsonObject

interface ITapHttpResponseHandler<T> {
    fun handleResponse(response: TapHttpResponse<JsonObject>?): Result<T>?
}
