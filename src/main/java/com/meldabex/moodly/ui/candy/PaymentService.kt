// Stand-in for the payment SDK (PaymentService): it cannot be had here, and every payment answers unpaid.
package com.meldabex.moodly.ui.candy

import com.meldabex.moodly.config.BrandConfig
import javax.inject.Inject
import javax.inject.Singleton

/** How the user pays; WeChat Pay is offered only where the brand enables it. */
enum class PayMethod(val wireValue: String, val label: String) {
    Alipay("alipay", "支付宝"),
    WeChatPay("wechat", "微信支付");

    companion object {
        fun available(): List<PayMethod> =
            if (BrandConfig.weChatPayEnabled) entries.toList() else listOf(Alipay)
    }
}

/** The answer of the payment service. */
sealed interface PaymentResult {
    /** The order was not paid: it stays unpaid on the server and nothing is credited. */
    data class Unpaid(val orderId: String) : PaymentResult
}

/**
 * Stand-in for the payment SDK, which cannot be had here: every payment answers unpaid, so the
 * order stays unpaid on the server.
 */
@Singleton
class PaymentService @Inject constructor() {
    suspend fun pay(orderId: String, method: PayMethod): PaymentResult = PaymentResult.Unpaid(orderId)
}
