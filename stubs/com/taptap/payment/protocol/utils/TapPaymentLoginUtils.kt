// Stand-in for the sign-in service: login signs a new account in at once and answers
// {"openid":…}; a test's own call may make the next login cancel or fail.
package com.taptap.payment.protocol.utils

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import java.util.UUID
import org.json.JSONObject

object TapPaymentLoginUtils {

    enum class NextLogin { SIGN_IN, CANCEL, FAIL }

    @Volatile
    private var openId = ""

    @Volatile
    var nextLogin = NextLogin.SIGN_IN

    fun hasLogin(): Boolean = openId.isNotEmpty()

    fun getOpenId(): String = openId

    fun logout() {
        openId = ""
    }

    fun login(activity: Activity, callback: TapTapCallback<String>) {
        val outcome = nextLogin
        nextLogin = NextLogin.SIGN_IN
        Handler(Looper.getMainLooper()).post {
            when (outcome) {
                NextLogin.SIGN_IN -> {
                    openId = "open-" + UUID.randomUUID()
                    callback.onSuccess(JSONObject().put("openid", openId).toString())
                }
                NextLogin.CANCEL -> callback.onCancel()
                NextLogin.FAIL -> callback.onFail(TapTapException("Login failed"))
            }
        }
    }
}
