/*
 * Implements the in-app purchase interface. Each call becomes a network request on the IO
 * dispatcher, and its result reaches the caller's listener back on the main dispatcher. A purchase
 * runs through a fixed chain: launchBillingFlow checks its inputs, requestLogin logs the user in
 * only when no open id is stored, processIAP creates a server order and opens the checkout screen
 * for it, and handleResult fetches or closes that order based on the checkout outcome. Product
 * queries, finishing a purchase and listing unfinished purchases are single requests. The only
 * state written is the allowHardware flag and the global tracking session id.
 */
package com.taptap.payment.iap.impl

import android.app.Activity
import android.content.Context
import com.taptap.payment.checkout.api.TapCheckResultCallback
import com.taptap.payment.checkout.api.TapTapCheckOut
import com.taptap.payment.checkout.api.bean.TapTapCheckOutParams
import com.taptap.payment.checkout.net.bean.CreateOrderRequestBean
import com.taptap.payment.checkout.track.CheckOutBusinessTrack
import com.taptap.payment.iap.api.BillingFlowParams
import com.taptap.payment.iap.api.FinishPurchaseParams
import com.taptap.payment.iap.api.FinishPurchaseResponseListener
import com.taptap.payment.iap.api.ITapIAP
import com.taptap.payment.iap.api.ProductDetailsResponseListener
import com.taptap.payment.iap.api.PurchaseUpdatedListener
import com.taptap.payment.iap.api.PurchasesResponseListener
import com.taptap.payment.iap.api.QueryProductDetailsParams
import com.taptap.payment.iap.entity.toApiBean
import com.taptap.payment.iap.net.IAPNet
import com.taptap.payment.protocol.bean.PaymentBusinessType
import com.taptap.payment.protocol.bean.TapPaymentResponseCode
import com.taptap.payment.protocol.bean.TapPaymentResult
import com.taptap.payment.protocol.bean.TapTapGoodsDetail
import com.taptap.payment.protocol.bean.TapTapPriceBean
import com.taptap.payment.protocol.bean.TapTapTransaction
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.payment.protocol.utils.report
import com.taptap.payment.protocol.utils.TapPaymentLoginUtils
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Every listener parameter may be null, and each callback is guarded, so a null listener just
 * drops the result. Every request starts its own MainScope coroutine, so calls share no in-flight
 * state.
 */
class TapTapIAPImpl : ITapIAP {

    /**
     * Read each time processIAP builds a checkout and passed to CoilImageEngine, so a change
     * affects only checkouts opened after it.
     */
    var allowHardware = true

    /**
     * 查询商品信息的异步请求
     */
    override fun queryProductDetailsAsync(
        params: QueryProductDetailsParams?,
        clientId: String?,
        listener: ProductDetailsResponseListener?
    ) {
        // Collects product ids and drops entries whose productId is null. For example, ids "a",
        // null, "b" give ["a", "b"]. A null params or a null productList leaves ids null.
        val ids = params?.let {
            it.productList?.mapNotNull { productInfo ->
                productInfo.productId
            }
        }?.toTypedArray()
        // Covers a null array, an empty list and a list whose ids were all null. The ERROR result
        // is delivered synchronously, before any coroutine starts, with both lists null.
        if (ids.isNullOrEmpty()) {
            listener?.onProductDetailsResponse(
                TapPaymentResult(
                    TapPaymentResponseCode.ERROR,
                    "ids is null or empty"
                ),
                null,
                null
            )
            return // 参数非法
        }
        // Wraps only the synchronous launch call. The request's own outcome comes back as a Result
        // and is handled inside the coroutine.
        runCatching {
            MainScope().launch {
                // The query runs on IO, and withContext hands its Result back to the main-thread
                // coroutine, so the listener calls below run on the main dispatcher.
                withContext(Dispatchers.IO) {
                    IAPNet.Products.query(ids, clientId)
                }.apply {
                    if (this.isSuccess) {
                        val productBean = getOrNull()
                        // Each product detail is converted with the app icon url from the same
                        // response. A missing body or list becomes an empty list, so on OK the
                        // listener always receives non-null lists.
                        val productDetails = productBean?.let {
                            val iconUrl = it.appInfo?.icon?.url
                            it.list?.map { productDetail ->
                                productDetail.toApiBean(iconUrl)
                            }
                        } ?: emptyList()
                        listener?.onProductDetailsResponse(
                            TapPaymentResult(
                                TapPaymentResponseCode.OK
                            ),
                            productDetails,
                            productBean?.unavailableProductIds ?: emptyList()
                        )
                    }
                    // isSuccess and isFailure are exclusive, so exactly one branch runs. Every
                    // failure is reported first. A PaymentException builds its own result through
                    // to(), while any other throwable becomes ERROR carrying its message.
                    if (isFailure) {
                        val failureThrowable = exceptionOrNull()
                        failureThrowable?.let {
                            it.report()
                            if (failureThrowable is PaymentException) {
                                listener?.onProductDetailsResponse(
                                    failureThrowable.to(),
                                    null,
                                    null
                                )
                            } else {
                                listener?.onProductDetailsResponse(
                                    TapPaymentResult(
                                        TapPaymentResponseCode.ERROR,
                                        failureThrowable.message
                                    ),
                                    null,
                                    null
                                )
                            }
                        }
                    }
                }
            }
        }.onFailure {
            // Reached only if starting the coroutine throws. The listener then gets ERROR with
            // that throwable's message and null lists.
            it.report()
            listener?.onProductDetailsResponse(
                TapPaymentResult(
                    TapPaymentResponseCode.ERROR,
                    it.message
                ),
                null,
                null
            )
        }
    }

    /**
     * The returned result only says whether the flow could start. The purchase outcome arrives
     * later through listener.onPurchaseUpdated. A fresh tracking session id is set before any
     * check, so even rejected calls get a new id.
     */
    override fun launchBillingFlow(
        activity: Activity?,
        params: BillingFlowParams?,
        listener: PurchaseUpdatedListener?
    ): TapPaymentResult {
        /**
         * 1. 登陆，校验userInfo是否存在
         * 2. 登陆信息为null则调用taptap-Kit的登陆逻辑
         * 3. 登陆成功或者失败返回结果
         */
        CheckOutBusinessTrack.sessionId = UUID.randomUUID().toString()
        // 参数合法性检测
        if (activity == null) {
            // Rejected synchronously with DEVELOPER_ERROR, and the listener is never called.
            return TapPaymentResult(
                TapPaymentResponseCode.DEVELOPER_ERROR,
                "activity is null"
            )
        }
        // Returns DEVELOPER_ERROR if params, productDetailsParams or productDetails is null. This
        // check is what processIAP relies on when it reads the same chain with !!.
        params
            ?.productDetailsParams?.productDetails
            ?: return TapPaymentResult(
                TapPaymentResponseCode.DEVELOPER_ERROR,
                "unknow error"
            )
        // 执行业务
        requestLogin(params, activity, listener)
        // OK here means login or order creation has been started, not that anything was bought.
        return TapPaymentResult(TapPaymentResponseCode.OK)
    }

    /**
     * 登陆
     */
    private fun requestLogin(
        params: BillingFlowParams,
        activity: Activity,
        listener: PurchaseUpdatedListener?
    ) {
        // The stored open id decides the path. A blank value, empty or whitespace only, sends the
        // user through login first, and any other value goes straight to processIAP.
        val openId = TapPaymentLoginUtils.getOpenId()
        // Used only on the login path. Each of its three outcomes ends either in processIAP or in
        // a listener call with a null purchase.
        val loginCallBack = object : TapTapCallback<String> {

            override fun onSuccess(result: String) {
                // The login result is parsed as JSON, and openid is read only for tracking.
                // processIAP does not receive it and proceeds with the same params.
                val resultJson = JSONObject(result)
                val openId = resultJson.optString("openid")
                CheckOutBusinessTrack.paymentLoginSucceedResult(openId)
                processIAP(params, activity, listener)
            }

            // A cancelled login ends the flow with LOGIN_CANCEL. No order is created.
            override fun onCancel() {
                super.onCancel()
                CheckOutBusinessTrack.paymentLoginCancelResult()
                listener?.onPurchaseUpdated(
                    TapPaymentResult(
                        TapPaymentResponseCode.LOGIN_CANCEL,
                        "User login cancel"
                    ),
                    null
                )
            }

            // A failed login ends with LOGIN_ERROR. The fixed text is used when the exception has
            // no message.
            override fun onFail(exception: TapTapException) {
                exception.printStackTrace()
                CheckOutBusinessTrack.paymentLoginFailedResult()
                listener?.onPurchaseUpdated(
                    TapPaymentResult(
                        TapPaymentResponseCode.LOGIN_ERROR,
                        exception.message ?: "User login error"
                    ),
                    null
                )
            }
        }
        if (openId.isBlank()) {
            // Login is started first. The tracking event then records whether the client package
            // is installed.
            TapPaymentLoginUtils.login(activity, loginCallBack)
            CheckOutBusinessTrack.paymentToLogin(
                isTapClientInstalled(activity)
            )
        } else {
            processIAP(params, activity, listener)
        }
    }

    /**
     * Returns true only when the package manager resolves the package. A null context, or any
     * exception such as the package not being found, gives false.
     */
    private fun isTapClientInstalled(context: Context?): Boolean {
        return context?.run {
            try {
                val packageName = "com.taptap.global"
                val packageInfo = packageManager.getPackageInfo(packageName, 0)
                packageInfo != null
            } catch (e: Exception) {
                e.printStackTrace()
                false
            }
        } ?: false
    }

    /**
     * 数据处理
     */
    private fun processIAP(
        params: BillingFlowParams,
        activity: Activity,
        listener: PurchaseUpdatedListener?
    ) {
        // The !! operators rely on the null check in launchBillingFlow. productId itself may still
        // be null and is sent as an empty string.
        val productId = params.productDetailsParams!!.productDetails!!.productId
        val productDetails = params.productDetailsParams!!.productDetails!!
        MainScope().launch {
            withContext(Dispatchers.IO) {
                val createOrderRequestBean = CreateOrderRequestBean(
                    productId = productId ?: "",
                    customId = params.obfuscatedAccountId
                )
                IAPNet.Orders.create(createOrderRequestBean)
            }.apply {
                if (isSuccess) {
                    val order = getOrThrow()
                    // The displayed price comes from the server's order, not from the caller's
                    // product details. The checkout therefore shows the amount, currency and
                    // formatted text that the server assigned.
                    val tapPrice = TapTapPriceBean(
                        origPrice = order.price.amount,
                        currency = order.price.currency,
                        origPriceText = order.price.formatPrice
                    )

                    // Name, description and icon come from the product details the caller passed.
                    // The description also fills customDesc below.
                    val goodsDetails = TapTapGoodsDetail(
                        name = productDetails.name,
                        title = productDetails.description,
                        productIcon = productDetails.icon,
                        price = tapPrice
                    )
                    // bizNo is the server order id. That same order.id is later passed to
                    // handleResult to fetch the final purchase.
                    val checkOutParams = TapTapCheckOutParams(
                        bizNo = order.id,
                        businessType = PaymentBusinessType.IAP,
                        orderDesc = "",
                        goodsDetail = goodsDetails,
                        customId = params.obfuscatedAccountId ?: "",
                        customDesc = productDetails.description ?: "",
                        price = tapPrice,
                        transactionId = order.transactionId
                    )
                    // build() can return null. That case is reported as ERROR without opening
                    // anything, and the created order is left as is.
                    val tapTapCheckOut = TapTapCheckOut.Builder()
                        .params(checkOutParams)
                        .imageEngine(CoilImageEngine(allowHardware))
                        .build()
                    if (tapTapCheckOut == null) {
                        listener?.onPurchaseUpdated(
                            TapPaymentResult(
                                TapPaymentResponseCode.ERROR,
                                "TapTapCheckOut is null"
                            ),
                            null
                        )
                    } else {
                        // The checkout callback ignores the transaction it receives. It forwards
                        // the pay result and the server order id to handleResult, which decides
                        // the final listener call.
                        tapTapCheckOut.open(
                            activity,
                            object : TapCheckResultCallback {
                                override fun onCheckResultUpdated(
                                    payResult: TapPaymentResult,
                                    transaction: TapTapTransaction?
                                ) {
                                    handleResult(
                                        payResult,
                                        order.id,
                                        listener
                                    )
                                }
                            }
                        )
                    }
                }
                // Order creation failed, so the checkout is never opened. The listener gets ERROR
                // with the failure message and a null purchase.
                if (isFailure) {
                    listener?.run {
                        this.onPurchaseUpdated(
                            TapPaymentResult(
                                TapPaymentResponseCode.ERROR,
                                exceptionOrNull()?.message
                            ),
                            null
                        )
                    }
                }
            }
        }
    }

    /**
     * Turns a checkout outcome into the final purchase callback. On OK, the order is fetched again
     * by id, and the listener receives the server's converted purchase or ERROR if that fetch
     * fails. A null orderId is sent as an empty string.
     */
    internal fun handleResult(
        payResult: TapPaymentResult,
        orderId: String?,
        listener: PurchaseUpdatedListener?
    ) {
        when {
            payResult.responseCode == TapPaymentResponseCode.OK -> {
                MainScope().launch {
                    withContext(Dispatchers.IO) {
                        IAPNet.Orders.get(orderId ?: "")
                    }.apply {
                        if (isSuccess) {
                            val order = getOrThrow()
                            listener?.onPurchaseUpdated(
                                TapPaymentResult(TapPaymentResponseCode.OK),
                                order.toApiBean()
                            )
                        } else if (isFailure && listener != null) {
                            listener.onPurchaseUpdated(
                                TapPaymentResult(
                                    TapPaymentResponseCode.ERROR,
                                    exceptionOrNull()?.message
                                ),
                                null
                            )
                        }
                    }
                }
            }

            payResult.responseCode == TapPaymentResponseCode.USER_CANCELED -> {
                // The close request runs in its own IO scope with a SupervisorJob and is neither
                // awaited nor checked. The listener below is called right away, usually before the
                // close finishes.
                CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
                    IAPNet.Orders.close(orderId ?: "")
                }
                listener?.onPurchaseUpdated(payResult, null)
            }

            else -> {
                // Any other code is forwarded unchanged with a null purchase, and the order is
                // left untouched.
                listener?.onPurchaseUpdated(payResult, null)
            }
        }
    }

    /**
     * 消耗订单
     */
    override fun finishPurchaseAsync(
        params: FinishPurchaseParams?,
        listener: FinishPurchaseResponseListener?
    ) {
        val orderId = params?.id
        val purchaseToken = params?.purchaseToken
        // Both values are required, and empty strings are rejected as well as nulls. The ERROR
        // result is delivered synchronously.
        if (orderId.isNullOrEmpty() || purchaseToken.isNullOrEmpty()) {
            listener?.onFinishPurchaseResponse(
                TapPaymentResult(
                    TapPaymentResponseCode.ERROR,
                    "id orderToken purchaseToken, someone is null or empty"
                ), null
            )
            return // 参数错误
        }
        MainScope().launch {
            // Sits inside the coroutine, so anything thrown within the block, the request
            // included, ends up in onFailure below.
            runCatching {
                withContext(Dispatchers.IO) {
                    IAPNet.Orders.finish(
                        id = orderId,
                        purchaseToken = purchaseToken
                    )
                }.apply {
                    if (this.isSuccess) {
                        // Cannot throw here because isSuccess was checked just above.
                        val purchase = getOrThrow()
                        listener?.onFinishPurchaseResponse(
                            TapPaymentResult(TapPaymentResponseCode.OK),
                            purchase.toApiBean()
                        )
                    }
                    if (isFailure) {
                        val failureThrowable = this.exceptionOrNull()
                        failureThrowable?.let {
                            it.report()
                            // Same mapping as the product query. A PaymentException supplies its
                            // own result through to(), and other throwables become ERROR with
                            // their message.
                            if (failureThrowable is PaymentException) {
                                listener?.onFinishPurchaseResponse(failureThrowable.to(), null)
                            } else {
                                listener?.onFinishPurchaseResponse(
                                    TapPaymentResult(
                                        TapPaymentResponseCode.ERROR,
                                        failureThrowable.message
                                    ), null
                                )
                            }
                        }
                    }
                }
            }.onFailure {
                // Catch-all for exceptions thrown inside the coroutine block. It reports the
                // exception and sends ERROR with a null purchase.
                it.report()
                listener?.onFinishPurchaseResponse(
                    TapPaymentResult(
                        TapPaymentResponseCode.ERROR,
                        it.message
                    ),
                    null
                )
            }
        }
    }

    /**
     * 查询未结束订单
     */
    override fun queryUnfinishedPurchaseAsync(
        clientId: String?,
        listener: PurchasesResponseListener?
    ) {
        // Uses the stored open id without triggering login, so a user who is not logged in gets
        // the early return below.
        val openId = TapPaymentLoginUtils.getOpenId()
        // `or` evaluates both sides, and either an empty open id or a null or empty clientId is
        // enough to stop here.
        if (openId.isEmpty() or (clientId.isNullOrEmpty())
        ) {
            // This early exit reports OK with an empty list and a message naming both values. A
            // caller that checks only the code sees no unfinished purchases.
            listener?.onQueryPurchasesResponse(
                TapPaymentResult(
                    TapPaymentResponseCode.OK,
                    "openId($openId) is null or empty, or clientId($clientId) is null or empty"
                ),
                arrayListOf()
            )
            return // 参数错误
        }
        MainScope().launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    IAPNet.Orders.queryUnfinished(
                        clientId = clientId!!,
                        openId = openId
                    )
                }.apply {
                    if (this.isSuccess) {
                        val purchaseList = this.getOrNull()
                        listener?.onQueryPurchasesResponse(
                            TapPaymentResult(
                                TapPaymentResponseCode.OK
                            ),
                            purchaseList?.unfinishedPurchaseList?.map {
                                it.toApiBean()
                            } ?: arrayListOf()
                        )
                    }
                    if (isFailure) {
                        val failureThrowable = this.exceptionOrNull()
                        failureThrowable?.let {
                            it.report()
                            if (failureThrowable is PaymentException) {
                                // Unlike the early return, failures pass a null list together with
                                // the error result.
                                listener?.onQueryPurchasesResponse(failureThrowable.to(), null)
                            } else {
                                listener?.onQueryPurchasesResponse(
                                    TapPaymentResult(TapPaymentResponseCode.ERROR, failureThrowable.message), null
                                )
                            }
                        }
                    }
                }
            }.onFailure {
                // Catch-all for exceptions thrown inside the coroutine block. It reports the
                // exception and sends ERROR with a null list.
                it.report()
                listener?.onQueryPurchasesResponse(
                    TapPaymentResult(
                        TapPaymentResponseCode.ERROR,
                        it.message
                    ),
                    null
                )
            }
        }
    }
}
