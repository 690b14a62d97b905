// Stand-in for the base kit's parser (com.taptap.sdk.kit): the response handler, then the decoder
// of the envelope's data.
package com.taptap.sdk.kit.internal.http.hanlder

import kotlinx.serialization.json.JsonObject

sealed class TapHttpParser<T> {

    class SdkDefaultParser<T>(
        val responseHandler: ITapHttpResponseHandler<T>,
        val dataMapper: (JsonObject?) -> T?,
    ) : TapHttpParser<T>()
}
