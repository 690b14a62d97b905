/*
 * Implements INetReq's order authorization by passing the transaction id and nonce straight to
 * PaymentNetProxy.authorize and returning its Result unchanged.
 */
package com.taptap.payment.core.net.impl

import com.taptap.payment.protocol.INetReq
import com.taptap.payment.protocol.bean.TapTapTransaction
import com.taptap.sdk.servicemanager.annotation.Service

@Service
class IPayNetReqDefaultImpl : INetReq {

    override suspend fun authorOrder(
        id: String,
        nonce: String
    ): Result<TapTapTransaction> {
        return PaymentNetProxy.authorize(id, nonce)
    }

}
