package com.taptap.payment.checkout.api

import android.graphics.Bitmap

/**
 * Loads the images of the checkout page; the callback gets null when the image can't be shown.
 */
interface TapImageEngine {
    fun loadImage(url: String, callback: (Bitmap?) -> Unit)
}
