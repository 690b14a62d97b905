/*
 * Loads an image from a URL with Coil and passes the caller a Bitmap, or null, through a callback.
 * Each call builds its own ImageLoader and a request whose target forwards the result, then
 * enqueues it, so the callback runs later rather than before loadImage returns.
 */
package com.taptap.payment.iap.impl

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import coil.ImageLoader
import coil.request.ImageRequest
import coil.target.Target
import com.taptap.payment.checkout.api.TapImageEngine
import com.taptap.sdk.kit.internal.TapTapKit

/**
 * Coil 图片引擎
 */
class CoilImageEngine(private val allowHardware: Boolean = true) : TapImageEngine {
    override fun loadImage(url: String, callback: (Bitmap?) -> Unit) {
        val imageLoader = ImageLoader(TapTapKit.getContext())

        val request = ImageRequest.Builder(TapTapKit.getContext())
            .data(url)
            .allowHardware(allowHardware)
            .apply {
                target(object : Target {
                    override fun onStart(placeholder: Drawable?) {
                    }

                    override fun onSuccess(result: Drawable) {
                        // A drawable that is not a BitmapDrawable arrives as null.
                        callback((result as? BitmapDrawable)?.bitmap)
                    }

                    override fun onError(error: Drawable?) {
                        // A failed load is reported the same way as a non-bitmap result.
                        callback(null)
                    }

                })
            }
            .build()
        imageLoader.enqueue(request)
    }
}
