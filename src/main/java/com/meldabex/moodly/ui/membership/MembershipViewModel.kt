package com.meldabex.moodly.ui.membership

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.meldabex.moodly.core.Resource
import com.meldabex.moodly.data.repository.CandyRepository
import com.meldabex.moodly.ui.candy.PAYMENT_UNPAID_MESSAGE
import com.meldabex.moodly.ui.candy.PayMethod
import com.meldabex.moodly.ui.candy.PaymentService
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** Whether the server's VIP state grants membership now: only a VIP whose expiry (epoch ms) lies ahead. */
fun isVipEntitlementActive(isVip: Boolean, vipExpireAt: Long?): Boolean =
    isVip && vipExpireAt != null && vipExpireAt > System.currentTimeMillis()

/** Loads the membership plans ahead (from the profile), so the subscription screen opens with them. */
@HiltViewModel
class MembershipPreloadViewModel @Inject constructor(candyRepository: CandyRepository) : ViewModel() {
    init {
        viewModelScope.launch { candyRepository.loadMembershipPlans() }
    }
}

/** The subscription screen's plans and purchase through the payment service. */
@HiltViewModel
class MembershipViewModel @Inject constructor(
    private val candyRepository: CandyRepository,
    private val paymentService: PaymentService
) : ViewModel() {
    val plans = candyRepository.membershipPlans.asStateFlow()
    val message = MutableStateFlow<String?>(null)

    fun load() {
        viewModelScope.launch { (candyRepository.loadMembershipPlans() as? Resource.Error)?.let { message.value = it.message } }
    }

    /** Subscribing needs the agreement checked; [onFinished] reloads the VIP state from the server. */
    fun subscribe(planId: String, method: PayMethod, agreementChecked: Boolean, source: String, onFinished: suspend () -> Unit) {
        if (!agreementChecked) {
            message.value = "请先阅读并同意会员协议和自动续费服务协议"
            return
        }
        viewModelScope.launch {
            message.value = when (val order = candyRepository.createOrder(planId, method.wireValue, source, membership = true)) {
                is Resource.Success -> if (paymentService.pay(order.data.orderId, method)) null else PAYMENT_UNPAID_MESSAGE
                is Resource.Error -> order.message
                Resource.Loading -> null
            }
            onFinished()
        }
    }
}
