/*
 * Confirms a transaction with the checkout service and turns the returned transaction state into a
 * Result. The request body carries only the identifiers that are non-blank. The response first
 * goes through ConfirmPaidResponseHandler, which maps server-reported failures. Successful bodies
 * are then decoded by ConfirmPaidTransactionParser. Only a decoded SUCCESS state is returned as
 * success, and every other outcome becomes a failure.
 */
package com.taptap.payment.core.net.impl

import com.taptap.payment.protocol.bean.TapTapTransaction
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.sdk.kit.internal.http.call.TapHttpCall
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpParser
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpRetry
import org.json.JSONObject

internal suspend fun PaymentSDKNetImpl.confirmPaidCall(
    merchantId: String?,
    transactionId: String?,
    referenceOrderId: String?,
): Result<TapTapTransaction> {
    val httpRequestParam = httpClient
        .postJson("/checkout/v1/confirm")
        .addBody(JSONObject().also { body ->
            if (merchantId?.isNotBlank() == true) {
                body.put("merchant_id", merchantId)
            }
            if (transactionId?.isNotBlank() == true) {
                body.put("transaction_id", transactionId)
            }
            if (referenceOrderId?.isNotBlank() == true) {
                body.put("reference_order_id", referenceOrderId)
            }
        })
    val call = TapHttpCall(
        httpRequestParam,
        TapHttpParser.SdkDefaultParser(
            ConfirmPaidResponseHandler(this),
            ConfirmPaidTransactionParser,
        ),
        TapHttpRetry.NoneRetry()
    )
    val result = call.enqueueResult()
    if (result.isSuccess) {
        val status = result.getOrThrow().status
        if (status == TapTapTransaction.TransactionState.SUCCESS) {
            return result
        } else if (status == TapTapTransaction.TransactionState.PROCESSING) {
            return Result.failure(
                PaymentException(
                    ErrorCode.ORDER_NOT_APPROVED,
                    "Confirm Transaction processing"
                )
            )
        } else {
            // The message carries the state's code, so any state other than SUCCESS or PROCESSING
            // can be identified from the exception.
            return Result.failure(
                PaymentException(
                    ErrorCode.ORDER_VERIFY_ERROR,
                    "Confirm Transaction status error, status:${status.code}"
                )
            )
        }
    } else {
        // Failures from the handler or the parser are passed through unchanged.
        return result
    }
}
