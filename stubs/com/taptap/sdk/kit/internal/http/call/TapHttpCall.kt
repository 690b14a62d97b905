// Stand-in for the base kit's HTTP call (com.taptap.sdk.kit): real HTTP with HttpURLConnection
// against the server that TapHttp.BASE_URL_PROPERTY names.
package com.taptap.sdk.kit.internal.http.call

import com.taptap.payment.protocol.utils.TapPaymentLoginUtils
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.bean.TapHttpResponse
import com.taptap.sdk.kit.internal.http.TapHttp
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpParser
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpRetry
import com.taptap.sdk.kit.internal.http.param.AbsTapHttpParam
import com.taptap.sdk.kit.internal.json.TapJson
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject

class TapHttpCall<T>(
    private val requestParam: AbsTapHttpParam<*>,
    private val httpParser: TapHttpParser<T>,
    private val httpRetry: TapHttpRetry,
) {

    /**
     * A transport failure is an IOException; otherwise the response handler decides, then the
     * decoder, whose null is a failure too.
     */
    suspend fun enqueueResult(): Result<T> {
        val body = try {
            withContext(Dispatchers.IO) { execute() }
        } catch (e: IOException) {
            return Result.failure(e)
        }
        val response = TapJson.decodeFromString<TapHttpResponse<JsonObject>>(body)
        val parser = httpParser as TapHttpParser.SdkDefaultParser<T>
        parser.responseHandler.handleResponse(response)?.let { return it }
        val data = parser.dataMapper(response?.data)
            ?: return Result.failure(IOException("No data in the response of ${requestParam.api}"))
        return Result.success(data)
    }

    private fun execute(): String {
        val http = requestParam.http
        val baseUrl = System.getProperty(TapHttp.BASE_URL_PROPERTY)
            ?: throw IOException("No server: set ${TapHttp.BASE_URL_PROPERTY}")
        val query = requestParam.queries.entries.joinToString("&") {
            "${it.key}=${URLEncoder.encode(it.value, "UTF-8")}"
        }
        val url = URL(baseUrl + requestParam.api + if (query.isEmpty()) "" else "?$query")
        val connection = url.openConnection() as HttpURLConnection
        try {
            connection.requestMethod = requestParam.method
            connection.readTimeout = http.readTimeout.toInt()
            connection.setRequestProperty("X-Tap-Module", "${http.module}/${http.version}")
            val openId = TapPaymentLoginUtils.getOpenId()
            if (http.authorization && openId.isNotEmpty()) {
                connection.setRequestProperty("Authorization", "open_id=$openId")
            }
            requestParam.body?.let {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { out -> out.write(it.toString().toByteArray()) }
            }
            val stream = if (connection.responseCode >= 400) connection.errorStream else connection.inputStream
            val text = stream?.use { it.readBytes().toString(Charsets.UTF_8) } ?: ""
            if (http.logEnable) {
                TapLogger.logd("TapHttp", "${requestParam.method} $url ${requestParam.body ?: ""} -> $text")
            }
            return text
        } finally {
            connection.disconnect()
        }
    }
}
