/*
 * Relative API paths for the product and order requests, each built by appending an endpoint name
 * to a versioned prefix; only order creation uses v2.
 */
package com.taptap.payment.iap.net

/**
 * API路径
 */
internal object IAPHttpUrlPath {
    /**
     * For example, PRODUCTS_QUERY resolves to /iap/v1/products.
     */
    private const val IAP_PATH_V1 = "/iap/v1"
    private const val ORDER_PATH_V1 = "/order/v1"
    private const val ORDER_PATH_V2 = "/order/v2"

    /**
     * 获取商品列表
     */
    const val PRODUCTS_QUERY = "$IAP_PATH_V1/products"

    /**
     * GetOrderRequest
     */
    const val ORDER_GET = "$ORDER_PATH_V1/detail"

    /**
     * queryUnfinishedOrder
     */
    const val ORDER_QUERY_UNFINISHED = "$ORDER_PATH_V1/unfinished-list"

    /**
     * CreateOrderRequest
     */
    const val ORDER_CREATE = "$ORDER_PATH_V2/create"

    /**
     * 关闭未支付订单
     */
    const val ORDER_CLOSE = "$ORDER_PATH_V1/close"

    /**
     * finish
     */
    const val ORDER_FINISH = "$ORDER_PATH_V1/finish"

}
