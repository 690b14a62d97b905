/*
 * Shows the order of TapTapCheckOut.current, with one button per supported payment method, and
 * follows PayPageViewModel's purchase states until it closes. onCreate keeps the view model in a
 * ViewModelStore that outlives configuration changes. It then starts two coroutines: one renders
 * each state, and the other waits for delayFinish and turns the saved status into a
 * TapPaymentResult. show drives the next step: a confirming state starts a confirmation, and
 * success or error starts a countdown. close reports only while this page's checkout is still
 * current, so its callback fires at most once.
 */
package com.taptap.payment.checkout.page.pay

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import com.taptap.payment.checkout.api.TapTapCheckOut
import com.taptap.payment.checkout.net.entity.PurchaseStatusEnum
import com.taptap.payment.core.R
import com.taptap.payment.core.api.TapTapPayment
import com.taptap.payment.core.payments.PaymentManager
import com.taptap.payment.protocol.bean.PaymentMethodBean
import com.taptap.payment.protocol.bean.TapPaymentResponseCode
import com.taptap.payment.protocol.bean.TapPaymentResult
import com.taptap.payment.protocol.bean.TapTapTransaction
import com.taptap.payment.protocol.error.ErrorCode
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * The checkout page: the goods, their price and one button per payment method; its result goes to
 * the TapTapCheckOut's callback once, when the page closes.
 */
class PayPageActivity : Activity() {

    /**
     * Uses the main dispatcher; cancelled in onDestroy so both collectors stop with the page.
     */
    private val scope = MainScope()
    /**
     * Handed to the next instance through onRetainNonConfigurationInstance and cleared only when
     * the page really finishes.
     */
    private lateinit var store: ViewModelStore
    private lateinit var viewModel: PayPageViewModel
    private lateinit var checkOut: TapTapCheckOut
    private lateinit var statusView: TextView
    private lateinit var methodsView: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no current checkout the page finishes at once, and the lateinit fields stay unset;
        // this is why onDestroy checks store first.
        checkOut = TapTapCheckOut.current ?: return finish()
        setContentView(R.layout.activity_pay_page)
        // After a configuration change, this is the store that the previous instance returned, so
        // the same PayPageViewModel and its state come back. On a first start, a new store is
        // made.
        store = lastNonConfigurationInstance as? ViewModelStore ?: ViewModelStore()
        // ViewModelProvider reuses a view model already in the store and calls the Factory only
        // when there is none.
        viewModel = ViewModelProvider(store, PayPageViewModel.Factory(checkOut.params))[PayPageViewModel::class.java]
        val goods = checkOut.params.goodsDetail
        findViewById<TextView>(R.id.pay_page_name).text = goods.name
        findViewById<TextView>(R.id.pay_page_price).text = checkOut.params.price.origPriceText
        goods.productIcon?.let { url ->
            val iconView = findViewById<ImageView>(R.id.pay_page_icon)
            // runOnUiThread sets the bitmap on the main thread whichever thread the engine calls
            // back on; a null bitmap leaves the icon empty.
            checkOut.imageEngine.loadImage(url) { bitmap -> runOnUiThread { iconView.setImageBitmap(bitmap) } }
        }
        statusView = findViewById(R.id.pay_page_status)
        methodsView = findViewById(R.id.pay_page_methods)
        // toSortedMap orders the buttons by method name; a null map gives no buttons, and
        // unsupported methods get none either.
        PaymentManager.methodToProviderMap.orEmpty().toSortedMap().forEach { (method, info) ->
            if (TapTapPayment.isPaymentMethodSupported(method)) {
                methodsView.addView(Button(this).apply {
                    text = method
                    setOnClickListener {
                        // Each click pays with this button's method and its mapped provider, as a
                        // CHECKOUT_PAYMENT.
                        viewModel.pay(this@PayPageActivity, PaymentMethodBean(method, info.provider, PaymentMethodBean.Type.CHECKOUT_PAYMENT))
                    }
                })
            }
        }
        scope.launch { viewModel.purchaseStateChangeEvent.collect { show(it) } }
        scope.launch {
            // Suspends until delayFinish emits true, then reads savePurchaseStatus once. An error
            // coded PAYMENT_CANCEL closes as USER_CANCELED, and other errors close as ERROR, each
            // with the error's message. Any status other than success or error closes as ERROR
            // with no transaction.
            viewModel.delayFinish.first { it }
            when (val status = viewModel.savePurchaseStatus) {
                is PurchaseStatusEnum.PurchaseSucceed -> close(TapPaymentResult(TapPaymentResponseCode.OK), status.transaction)
                is PurchaseStatusEnum.PurchaseError -> close(
                    TapPaymentResult(
                        if (status.err.code == ErrorCode.PAYMENT_CANCEL) TapPaymentResponseCode.USER_CANCELED else TapPaymentResponseCode.ERROR,
                        status.err.message
                    ), null
                )
                else -> close(TapPaymentResult(TapPaymentResponseCode.ERROR), null)
            }
        }
    }

    private fun show(status: PurchaseStatusEnum) {
        // Every state disables all method buttons, so no second payment can start from this page.
        for (i in 0 until methodsView.childCount) methodsView.getChildAt(i).isEnabled = false
        when (status) {
            is PurchaseStatusEnum.PurchaseProcessing -> statusView.setText(R.string.pay_page_processing)
            is PurchaseStatusEnum.PurchaseConfirming -> {
                statusView.setText(R.string.pay_page_confirming)
                // Each emitted confirming state starts one confirmation of its transaction and
                // method.
                viewModel.confirm(this, status.transaction, status.method)
            }
            is PurchaseStatusEnum.PurchaseSucceed -> {
                statusView.setText(R.string.pay_page_succeed)
                // Both success and error start the view model's countdown with
                // RESULT_SHOWN_MILLIS, so the result stays visible before the page closes.
                viewModel.startCountDown(RESULT_SHOWN_MILLIS)
            }
            is PurchaseStatusEnum.PurchaseError -> {
                // An error without a message falls back to the generic failure text.
                statusView.text = status.err.message ?: getString(R.string.page_purchase_on_payment_failed)
                viewModel.startCountDown(RESULT_SHOWN_MILLIS)
            }
            else -> {}
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back closes as a user cancel in any state, even while a payment is processing.
        close(TapPaymentResult(TapPaymentResponseCode.USER_CANCELED, "User canceled"), null)
    }

    private fun close(result: TapPaymentResult, transaction: TapTapTransaction?) {
        // The identity check and the clearing of current let only one close report. For example,
        // back pressed and then the countdown ending: the second close finds current null and only
        // finishes. A newer open that replaced current also keeps an older page from reporting.
        if (TapTapCheckOut.current === checkOut) {
            TapTapCheckOut.current = null
            checkOut.callback?.onCheckResultUpdated(result, transaction)
        }
        finish()
    }

    /**
     * Returns the store so the instance recreated after a configuration change gets the same view
     * model.
     */
    override fun onRetainNonConfigurationInstance(): Any = store

    override fun onDestroy() {
        super.onDestroy()
        scope.cancel()
        // On a configuration change the store is kept for the next instance; isInitialized covers
        // the early finish in onCreate.
        if (::store.isInitialized && !isChangingConfigurations) {
            store.clear()
        }
    }

    private companion object {
        /**
         * 1.5 s of showing the final result.
         */
        const val RESULT_SHOWN_MILLIS = 1500L
    }
}
