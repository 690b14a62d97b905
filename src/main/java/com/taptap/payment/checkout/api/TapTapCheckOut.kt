package com.taptap.payment.checkout.api

import android.app.Activity
import android.content.Intent
import com.taptap.payment.checkout.api.bean.TapTapCheckOutParams
import com.taptap.payment.checkout.page.pay.PayPageActivity

/**
 * The checkout page of one order: open shows it, and the callback gets its result once.
 */
class TapTapCheckOut private constructor(
    internal val params: TapTapCheckOutParams,
    internal val imageEngine: TapImageEngine,
) {
    internal var callback: TapCheckResultCallback? = null

    fun open(activity: Activity, callback: TapCheckResultCallback) {
        this.callback = callback
        current = this
        activity.startActivity(Intent(activity, PayPageActivity::class.java))
    }

    class Builder {
        private var params: TapTapCheckOutParams? = null
        private var imageEngine: TapImageEngine? = null

        fun params(params: TapTapCheckOutParams) = apply { this.params = params }

        fun imageEngine(imageEngine: TapImageEngine) = apply { this.imageEngine = imageEngine }

        /**
         * Null unless both the params and the image engine are given.
         */
        fun build(): TapTapCheckOut? {
            return TapTapCheckOut(params ?: return null, imageEngine ?: return null)
        }
    }

    internal companion object {
        /**
         * The checkout that the page shows: the callback can't travel in an intent.
         */
        @Volatile
        var current: TapTapCheckOut? = null
    }
}
