// Stand-in for the payment server (billing service): a small HTTP server on the loopback address,
// port 0, answering every path the library calls from transactions and orders it keeps in memory,
// built from the requests. Every transaction and order stays unpaid until a test's own call to
// setPaid; ids it does not know answer the error envelope with ORDER_ENTITY_NOT_FOUND's code.
// start() points the library at it through the setting TapHttp.BASE_URL_PROPERTY.
package com.taptap.payment.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.sdk.kit.internal.http.TapHttp
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

class PaymentServerStandIn {

    private class ServerError(val error: String, val code: Int?, message: String) : Exception(message)

    /**
     * The port is chosen when the server is created, so url is known before start.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val url: String get() = "http://${server.address.hostString}:${server.address.port}"

    /** The paths asked, in order. */
    val requests = CopyOnWriteArrayList<String>()

    /** The payment config: method -> (provider, is_generic). */
    val methods = linkedMapOf(
        "generic_web" to ("generic" to true),
        "alipay_cn_app" to ("alipay_cn" to false),
        "wechat_pay_app" to ("wechat_pay" to false),
        "paypal" to ("braintree" to false),
    )
    var iconUrl: String? = null

    private val products = mutableMapOf<String, JSONObject>()
    private val transactions = mutableMapOf<String, JSONObject>()
    private val orders = mutableMapOf<String, JSONObject>()
    /**
     * One counter numbers transactions and orders alike, so the first order, O1, gets transaction
     * T2.
     */
    private var lastId = 0

    fun start(): PaymentServerStandIn {
        server.createContext("/") { handle(it) }
        server.start()
        System.setProperty(TapHttp.BASE_URL_PROPERTY, url)
        return this
    }

    fun stop() = server.stop(0)

    @Synchronized
    fun addProduct(id: String, name: String, amount: String, currency: String) {
        products[id] = JSONObject().put("product_id", id).put("product_type", "consumable").put("name", name)
            .put("description", "$name of the stand-in store").put("region_id", "CN")
            .put("price", JSONObject().put("amount", amount).put("currency", currency).put("format_price", "$currency $amount"))
    }

    /** Marks a transaction, or the transaction of an order, paid, and its order too. */
    @Synchronized
    fun setPaid(id: String) {
        // An id is tried first as a transaction, then as an order; an id that is neither throws
        // NoSuchElementException here, not the error envelope.
        val transaction = transactions[id] ?: transactions.getValue(orders.getValue(id).getString("transaction_id"))
        transaction.put("status", "SUCCESS")
        orders.values.filter { it.getString("transaction_id") == transaction.getString("transaction_id") }
            .forEach { it.put("state", "PAID") }
    }

    @Synchronized
    fun transaction(id: String): JSONObject? = transactions[id]?.let { JSONObject(it.toString()) }

    @Synchronized
    fun order(id: String): JSONObject? = orders[id]?.let { JSONObject(it.toString()) }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        requests.add(path)
        val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { it.contains("=") }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val body = if (text.isBlank()) JSONObject() else JSONObject(text)
        // The caller is known only by an Authorization header open_id=…, which is not checked; a
        // missing header gives an empty open id.
        val openId = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("open_id=") ?: ""
        val reply = try {
            // route holds the same lock as setPaid, transaction and order, so a test never reads a
            // request half applied.
            JSONObject().put("success", true).put("data", synchronized(this) { route(path, query, body, openId) })
        } catch (e: Exception) {
            // Any other exception, such as a missing JSON field, answers invalid_request with no
            // code; every error reply is HTTP 400.
            val error = e as? ServerError ?: ServerError("invalid_request", null, e.toString())
            JSONObject().put("success", false)
                .put("data", JSONObject().put("code", error.code).put("error", error.error).put("msg", error.message))
        }
        val bytes = reply.toString().toByteArray()
        exchange.sendResponseHeaders(if (reply.getBoolean("success")) 200 else 400, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(path: String, query: Map<String, String>, body: JSONObject, openId: String): JSONObject = when (path) {
        "/checkout/v1/payments-config" -> JSONObject().put("methods", JSONObject().apply {
            methods.forEach { (method, info) -> put(method, JSONObject().put("provider", info.first).put("is_generic", info.second)) }
        })
        "/checkout/v1/params" -> JSONObject().put("list", JSONArray(methods.values.map { it.first }.distinct().map {
            JSONObject().put("provider", it).put("params", JSONObject().put("app_id", "$it-stand-in"))
        }))
        "/checkout/v1/create" -> {
            val transaction = newTransaction(body.getString("reference_order_id"), body.getJSONObject("price"), body.getString("type"))
                .put("method", method(body.getString("method"), body.optString("method_type")))
                .put("description", body.optString("description")).put("extra", body.optString("extra"))
            payInfo(transaction, body)
        }
        "/checkout/v1/pay" -> {
            val transaction = findTransaction(body)
            val method = body.optString("method")
            // A pay request without a method keeps the transaction's method, or takes generic when
            // the transaction has none.
            if (method.isNotEmpty() || !transaction.has("method")) {
                transaction.put("method", method(method.ifEmpty { "generic" }, body.optString("method_type")))
            }
            payInfo(transaction, body)
        }
        "/checkout/v1/authorize" -> findTransaction(body).put("auth_code", body.getString("params_nonce"))
        "/checkout/v1/confirm" -> findTransaction(body)
        "/checkout/v1/cancel" -> findTransaction(body).also {
            if (it.getString("status") == "SUCCESS") throw businessError(ErrorCode.ORDER_VERIFY_ERROR, "The transaction is paid")
            it.put("status", "CANCELED")
        }
        "/checkout/v1/refund" -> findTransaction(body).also {
            if (it.getString("status") != "SUCCESS") throw businessError(ErrorCode.ORDER_NOT_APPROVED, "The transaction is not paid")
            it.put("status", "REFUNDED")
        }
        "/iap/v1/products" -> {
            val ids = query["product_ids"].orEmpty().split(",").filter { it.isNotEmpty() }
            JSONObject().put("list", JSONArray(ids.mapNotNull { products[it] }))
                .put("unavailable_product_ids", JSONArray(ids.filter { it !in products }))
                .put("app", JSONObject().put("icon", JSONObject().put("url", iconUrl)))
        }
        "/order/v2/create" -> {
            val product = products[body.getString("goods_open_id")] ?: throw notFound()
            val price = product.getJSONObject("price")
            val orderId = "O" + (++lastId)
            val transaction = newTransaction(
                orderId,
                JSONObject().put("orig_price", price.getString("amount")).put("currency", price.getString("currency"))
                    .put("orig_price_text", price.getString("format_price")),
                "IAP"
            ).put("description", product.getString("name")).put("extra", body.optString("extra"))
            JSONObject().put("id", orderId).put("transaction_id", transaction.getString("transaction_id"))
                .put("goods_open_id", product.getString("product_id")).put("purchase_token", UUID.randomUUID().toString())
                .put("price", price).put("state", "PAYMENT_PENDING").put("open_id", openId).put("extra", body.optString("extra"))
                .also { orders[orderId] = it }
        }
        "/order/v1/detail" -> orders[query["order_id"]] ?: throw notFound()
        "/order/v1/unfinished-list" -> JSONObject().put("list", JSONArray(orders.values.filter {
            // Only PAID orders of the asking open id count as unfinished; an order that finish has
            // made COMPLETED drops out.
            it.getString("open_id") == query["open_id"] && it.getString("state") == "PAID"
        }))
        "/order/v1/finish" -> (orders[body.getString("order_id")] ?: throw notFound()).also {
            if (it.getString("purchase_token") != body.getString("purchase_token")) {
                throw businessError(ErrorCode.PAYMENT_PARAMS_ERROR, "Wrong purchase token")
            }
            if (it.getString("state") != "PAID") throw businessError(ErrorCode.ORDER_NOT_APPROVED, "The order is not paid")
            it.put("state", "COMPLETED")
        }
        "/order/v1/close" -> (orders[body.getString("order_id")] ?: throw notFound()).also {
            if (it.getString("state") != "PAYMENT_PENDING") throw businessError(ErrorCode.ORDER_VERIFY_ERROR, "The order is not pending")
            it.put("state", "CLOSED")
            transactions[it.getString("transaction_id")]?.put("status", "CANCELED")
        }
        else -> throw ServerError("not_found", null, "No such path: $path")
    }

    private fun newTransaction(referenceOrderId: String, price: JSONObject, businessType: String): JSONObject {
        val id = "T" + (++lastId)
        return JSONObject().put("transaction_id", id).put("reference_order_id", referenceOrderId).put("status", "PROCESSING")
            .put("price", price).put("business_type", businessType).also { transactions[id] = it }
    }

    private fun findTransaction(body: JSONObject): JSONObject =
        transactions[body.optString("transaction_id")]
            ?: transactions.values.firstOrNull { it.getString("reference_order_id") == body.optString("reference_order_id") }
            ?: throw notFound()

    /**
     * The provider is looked up by the lowercased method, so PAYPAL gives braintree; an unknown
     * method gives generic.
     */
    private fun method(method: String, type: String): JSONObject = JSONObject().put("method", method)
        .put("provider", methods[method.lowercase()]?.first ?: "generic")
        .put("type", type.ifEmpty { "CHECKOUT_PAYMENT" })

    /** The transaction and the params of its provider: a web page to open, for the generic one. */
    private fun payInfo(transaction: JSONObject, body: JSONObject): JSONObject {
        val id = transaction.getString("transaction_id")
        // Only the generic provider gets a page to open; any other provider gets just the
        // transaction id.
        val params = if (transaction.getJSONObject("method").getString("provider") == "generic") {
            JSONObject().put("open_url", "$url/checkout/web-pay?transaction_id=$id&return_url=" +
                URLEncoder.encode(body.optString("params_return_url"), "UTF-8"))
        } else {
            JSONObject().put("transaction_id", id)
        }
        return JSONObject().put("transaction", transaction).put("params", params)
    }

    private fun notFound() = businessError(ErrorCode.ORDER_ENTITY_NOT_FOUND, "Not found")

    private fun businessError(code: ErrorCode, message: String) = ServerError("business_code_error", code.code, message)
}
