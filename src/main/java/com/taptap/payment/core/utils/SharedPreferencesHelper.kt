/*
 * Reads and writes strings in the app-private "tap_payment" SharedPreferences file.
 */
package com.taptap.payment.core.utils

import android.content.Context

internal object SharedPreferencesHelper {

    private const val NAME = "tap_payment"

    fun getString(context: Context, key: String, default: String?): String? =
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getString(key, default)

    /**
     * apply writes to disk in the background; getString sees the new value at once from memory.
     */
    fun putStringWithApplying(context: Context, key: String, value: String) {
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply()
    }
}
