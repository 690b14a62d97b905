// Stand-in for the base kit's exception (com.taptap.sdk.kit).
package com.taptap.sdk.kit.internal.exception

open class TapTapException(message: String?) : Exception(message)
