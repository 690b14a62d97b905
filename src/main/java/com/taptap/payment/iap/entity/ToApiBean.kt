/*
 * Converts the server's beans into the ProductDetails and Purchase that listeners receive. The
 * product's icon url is passed in separately. A price amount becomes micros by moving the decimal
 * point six places: "0.99" gives 990000. A product without a price gets null offer details.
 */
package com.taptap.payment.iap.entity

import com.taptap.payment.iap.api.bean.ProductDetailInternalBean
import com.taptap.payment.iap.api.bean.ProductDetails
import com.taptap.payment.iap.api.bean.Purchase
import com.taptap.payment.protocol.bean.PurchaseInternalBean
import java.math.BigDecimal

internal fun ProductDetailInternalBean.toApiBean(iconUrl: String?): ProductDetails = ProductDetails(
    productType = productType,
    productId = productId,
    name = name,
    oneTimePurchaseOfferDetails = price?.let {
        ProductDetails.OneTimePurchaseOfferDetails(
            formatterPrice = it.formatPrice,
            // "6.99" is 6990000 micros
            priceAmountMicros = BigDecimal(it.amount).movePointRight(6).toLong(),
            priceCurrencyCode = it.currency
        )
    },
    description = description,
    regionId = regionId,
    icon = iconUrl
)

/**
 * Copies the fields one to one; the state becomes purchaseState.
 */
internal fun PurchaseInternalBean.toApiBean(): Purchase = Purchase(
    id = id,
    productId = productId,
    purchaseToken = purchaseToken,
    purchaseState = state
)
