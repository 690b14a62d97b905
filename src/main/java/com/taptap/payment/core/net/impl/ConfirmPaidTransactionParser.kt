/*
 * Decodes a successful confirm body into a TapTapTransaction for the default parser. A null body
 * returns null. A decoding exception is logged and also returns null.
 */
package com.taptap.payment.core.net.impl

import com.taptap.payment.protocol.bean.TapTapTransaction
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.json.TapJson
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement

internal object ConfirmPaidTransactionParser: (JsonObject?) -> TapTapTransaction? {
    override fun invoke(it: JsonObject?): TapTapTransaction? = it?.let { json ->
        try {
            TapJson.json.decodeFromJsonElement<TapTapTransaction>(json)
        } catch (e: Exception) {
            TapLogger.loge("TapJson", throwable = e)
            null
        }
    }
}
