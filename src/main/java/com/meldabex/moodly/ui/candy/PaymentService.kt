// Stand-in for the payment SDK, which cannot be had here: every payment answers unpaid.
package com.meldabex.moodly.ui.candy

import com.meldabex.moodly.config.BrandConfig
import javax.inject.Inject
import javax.inject.Singleton

const val PAYMENT_UNPAID_MESSAGE = "支付未完成"

enum class PayMethod(val wireValue: String, val label: String) {
    Alipay("alipay", "支付宝"),
    WeChatPay("wechat", "微信支付");

    companion object {
        fun available() = if (BrandConfig.weChatPayEnabled) entries.toList() else listOf(Alipay)
    }
}

@Singleton
class PaymentService @Inject constructor() {
    /** Whether the order was paid; it never is here, so the order stays unpaid on the server. */
    suspend fun pay(orderId: String, method: PayMethod): Boolean = false
}
