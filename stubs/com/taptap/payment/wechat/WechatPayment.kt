// Stand-in for the WeChat Pay payment app: see PaymentAppStandIn.
package com.taptap.payment.wechat

import com.taptap.payment.standin.PaymentAppStandIn
import com.taptap.sdk.servicemanager.annotation.Service

@Service
class WechatPayment : PaymentAppStandIn("wechat_pay")
