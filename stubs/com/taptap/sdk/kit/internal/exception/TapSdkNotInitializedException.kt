// Stand-in for the base kit's exception (com.taptap.sdk.kit): a call made before the start.
package com.taptap.sdk.kit.internal.exception

class TapSdkNotInitializedException(message: String?) : TapTapException(message)
