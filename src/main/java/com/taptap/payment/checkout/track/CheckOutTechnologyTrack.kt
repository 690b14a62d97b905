package com.taptap.payment.checkout.track

object CheckOutTechnologyTrack {

    /**
     * The payment method and provider that the checkout session pays with.
     */
    object SessionDuration {
        @Volatile
        var method: String? = null

        @Volatile
        var provider: String? = null
    }
}
