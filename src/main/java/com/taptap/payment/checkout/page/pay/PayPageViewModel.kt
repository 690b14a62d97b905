/*
 * Drives the payment page's purchase flow and publishes each outcome as a PurchaseStatusEnum. pay
 * starts a payment through TapTapPayment and turns its listener callbacks into processing,
 * success, error or confirming states. confirm asks ConfirmPaymentManager whether a transaction
 * was paid and reports success or failure. Every state change is stored in savePurchaseStatus and
 * also emitted on purchaseStateChangeEvent, so the UI can read the latest state or react to each
 * change. startCountDown separately sets delayFinish once a delay has passed.
 */
package com.taptap.payment.checkout.page.pay

import android.app.Activity
import android.content.Context
import android.text.TextUtils
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.taptap.payment.checkout.api.bean.TapTapCheckOutParams
import com.taptap.payment.checkout.impl.ConfirmPaymentManager
import com.taptap.payment.checkout.net.entity.PurchaseStatusEnum
import com.taptap.payment.checkout.track.CheckOutTechnologyTrack
import com.taptap.payment.core.api.TapTapPayment
import com.taptap.payment.core.api.TapTapPaymentListener
import com.taptap.payment.core.api.bean.TapTapQueryInfoRequestBean
import com.taptap.payment.protocol.bean.PaymentMethodBean
import com.taptap.payment.protocol.bean.TapTapTransaction
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.OtherException
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.sdk.kit.internal.TapLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

class PayPageViewModel(private val checkOutParams: TapTapCheckOutParams?) : ViewModel() {

    private val confirmPaymentManager = ConfirmPaymentManager()

    /**
     * Latest purchase state. pay only proceeds while this is Init, so after any state is set,
     * later pay calls on this view model do nothing. confirm does not check it.
     */
    var savePurchaseStatus: PurchaseStatusEnum = PurchaseStatusEnum.Init

    /**
     * Turns true when startCountDown's delay ends. Nothing shown resets it to false.
     */
    var delayFinish: MutableStateFlow<Boolean> = MutableStateFlow(false)

    /**
     * Has no replay and a one-slot buffer that drops the oldest value, so tryEmit never fails. A
     * collector that subscribes late misses earlier events and must read savePurchaseStatus
     * instead.
     */
    var purchaseStateChangeEvent: MutableSharedFlow<PurchaseStatusEnum> = MutableSharedFlow(
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    /**
     * Call confirmPayment
     * @param transaction Confirmed transaction
     * @param paymentMethod Confirmed payment method
     */
    fun confirm(context: Context, transaction: TapTapTransaction?, paymentMethod: PaymentMethodBean) {
        // A null transaction is reported as a failure right away, and no confirmation coroutine is
        // started.
        if (transaction == null) {
            handleFailedStatus(
                PaymentException(
                    ErrorCode.PAYMENT_FAILED,
                    "Transaction is empty"
                ), paymentMethod
            )
            return
        }
        viewModelScope.launch {
            val result = confirmPaymentManager.confirmPaid(
                context,
                ConfirmPaymentManager.Params(
                    transaction.referenceOrderId,
                    paymentMethod,
                    transaction.transactionId,
                    checkOutParams?.merchantId
                )
            )
            // A thrown failure from confirmPaid becomes an error state. In that case isSuccess is
            // false, so the branch below does not emit a second time.
            result.exceptionOrNull()?.let {
                handleFailedStatus(it, paymentMethod)
            }
            if (result.isSuccess) {
                // The Boolean result decides the outcome: true means the payment was confirmed,
                // and false becomes a PAYMENT_FAILED error.
                if (result.getOrThrow()) {
                    handleSucceedStatus(transaction, paymentMethod)
                } else {
                    handleFailedStatus(
                        PaymentException(
                            ErrorCode.PAYMENT_FAILED,
                            "Confirm payment failed"
                        ), paymentMethod
                    )
                }
            }
        }
    }

    private fun handleFailedStatus(error: Throwable, paymentMethod: PaymentMethodBean) {

        // PaymentException is passed through unchanged. Any other Throwable is wrapped as a
        // NETWORK_ERROR OtherException, and a null message becomes an empty string.
        val err = if (error is PaymentException) {
            error
        } else {
            OtherException(
                ErrorCode.NETWORK_ERROR,
                error.message ?: ""
            )
        }
        savePurchaseStatus = PurchaseStatusEnum.PurchaseError(
            err,
            paymentMethod
        )
        purchaseStateChangeEvent.tryEmit(savePurchaseStatus)
    }

    internal fun handleSucceedStatus(
        tapTapTransaction: TapTapTransaction,
        paymentMethod: PaymentMethodBean
    ) {
        savePurchaseStatus = PurchaseStatusEnum.PurchaseSucceed(tapTapTransaction, paymentMethod)
        purchaseStateChangeEvent.tryEmit(savePurchaseStatus)
    }

    /**
     * Pays for the order with the given payment method
     * @param activity current invoker
     * @param paymentMethod payment method to pay with
     */
    fun pay(activity: Activity, paymentMethod: PaymentMethodBean?) {
        // Blocks re-entry. A repeated tap while a payment is processing, or after a result has
        // arrived, is ignored.
        if (savePurchaseStatus !is PurchaseStatusEnum.Init) {
            return
        }
        // A null or empty method is rejected on the calling thread with no coroutine. The status
        // stays an error, so all later pay calls return at the guard above.
        if (paymentMethod == null || TextUtils.isEmpty(paymentMethod.method)) {
            savePurchaseStatus = PurchaseStatusEnum.PurchaseError(
                PaymentException(
                    ErrorCode.PAYMENT_FAILED,
                    "Payment method is empty"
                ), paymentMethod
            )
            purchaseStateChangeEvent.tryEmit(savePurchaseStatus)
            return
        }
        viewModelScope.launch(Dispatchers.Main) {
            CheckOutTechnologyTrack.SessionDuration.method = paymentMethod.method
            CheckOutTechnologyTrack.SessionDuration.provider = paymentMethod.provider
            // The status is set to Processing before TapTapPayment.pay is called. This makes the
            // guard at the top reject any further pay calls from then on.
            savePurchaseStatus = PurchaseStatusEnum.PurchaseProcessing
            purchaseStateChangeEvent.tryEmit(PurchaseStatusEnum.PurchaseProcessing)
            TapTapPayment.pay(
                activity,
                TapTapQueryInfoRequestBean(
                    checkOutParams?.transactionId ?: "",
                    paymentMethod.method,
                    paymentMethod.type,
                    paymentMethod.methodHash,
                    paymentMethod.stripeNewCardParams
                ),
                object : TapTapPaymentListener {
                    override fun onCreated(transaction: TapTapTransaction) {
                        TapLogger.logd("PayPageViewModel", "onCreated: $transaction")
                    }

                    override fun onSuccess(transaction: TapTapTransaction) {
                        handleSucceedStatus(transaction, paymentMethod)
                    }

                    override fun onFailure(
                        transaction: TapTapTransaction?,
                        e: PaymentException
                    ) {
                        // Only a cancellation becomes an error. Every other failure code is
                        // treated as not yet settled and emitted as PurchaseConfirming, carrying
                        // the transaction, which may be null.
                        savePurchaseStatus = when (e.code) {
                            ErrorCode.PAYMENT_CANCEL -> {
                                PurchaseStatusEnum.PurchaseError(e, paymentMethod)
                            }

                            else -> {
                                PurchaseStatusEnum.PurchaseConfirming(transaction, paymentMethod)
                            }
                        }
                        purchaseStateChangeEvent.tryEmit(savePurchaseStatus)
                    }

                    override fun onProcess(transaction: TapTapTransaction) {
                        TapLogger.logd("PayPageViewModel", "onProcess: $transaction")
                    }

                }
            )
        }
    }

    /**
     * count is passed to delay, so it is in milliseconds. For example, 3000 sets delayFinish after
     * about three seconds, unless viewModelScope is cancelled first.
     */
    fun startCountDown(count: Long) {
        viewModelScope.launch(Dispatchers.IO) {
            delay(count)
            delayFinish.value = true
        }
    }

    class Factory(private val checkOutParams: TapTapCheckOutParams?) :
        ViewModelProvider.NewInstanceFactory() {

        /**
         * Always builds a PayPageViewModel whatever modelClass is requested. The cast is
         * unchecked, so asking for another class fails only where the result is used.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return PayPageViewModel(checkOutParams) as T
        }
    }

}
