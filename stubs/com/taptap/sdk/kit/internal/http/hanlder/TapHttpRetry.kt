// Stand-in for the base kit's retry policy (com.taptap.sdk.kit): only NoneRetry, one attempt.
package com.taptap.sdk.kit.internal.http.hanlder

sealed class TapHttpRetry {

    class NoneRetry : TapHttpRetry()
}
