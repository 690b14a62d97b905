// Stand-in for the Alipay (China) payment app: see PaymentAppStandIn.
package com.taptap.payment.alipaycn

import com.taptap.payment.standin.PaymentAppStandIn
import com.taptap.sdk.servicemanager.annotation.Service

@Service
class AlipayCNPayment : PaymentAppStandIn("alipay_cn")
