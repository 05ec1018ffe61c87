package com.meldabex.moodly.ui.membership

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.meldabex.moodly.config.AppFeatureFlags
import com.meldabex.moodly.core.Resource
import com.meldabex.moodly.data.model.MembershipPlan
import com.meldabex.moodly.data.repository.MembershipRepository
import com.meldabex.moodly.integration.analytics.GlobalAnalytics
import com.meldabex.moodly.ui.candy.PAYMENT_UNPAID_MESSAGE
import com.meldabex.moodly.ui.candy.PayMethod
import com.meldabex.moodly.ui.candy.PaymentResult
import com.meldabex.moodly.ui.candy.PaymentService
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

data class MembershipUiState(
    val plans: List<MembershipPlan> = emptyList(),
    val selectedPlanId: String? = null,
    val payMethod: PayMethod = PayMethod.Alipay,
    val agreementChecked: Boolean = AppFeatureFlags.membershipAgreementDefaultChecked,
    val isPaying: Boolean = false,
    val message: String? = null
) {
    val selectedPlan: MembershipPlan?
        get() = plans.firstOrNull { it.id == selectedPlanId } ?: plans.firstOrNull()
}

/** The subscription screen: plans, the agreement, and purchase through the payment service. */
@HiltViewModel
class MembershipViewModel @Inject constructor(
    private val membershipRepository: MembershipRepository,
    private val paymentService: PaymentService
) : ViewModel() {
    private val _uiState = MutableStateFlow(MembershipUiState(plans = membershipRepository.plans.value))
    val uiState: StateFlow<MembershipUiState> = _uiState.asStateFlow()

    /**
     * Loads the plans and selects [initialPlanId] when it names one of them; [refreshUser] reloads
     * the VIP state from the server.
     */
    fun load(initialPlanId: String?, refreshUser: suspend () -> Unit) {
        if (initialPlanId != null) _uiState.update { it.copy(selectedPlanId = initialPlanId) }
        viewModelScope.launch { refreshUser() }
        viewModelScope.launch {
            when (val result = membershipRepository.loadPlans()) {
                is Resource.Success -> _uiState.update { it.copy(plans = result.data) }
                is Resource.Error -> _uiState.update { it.copy(message = result.message) }
                Resource.Loading -> Unit
            }
        }
    }

    fun selectPlan(planId: String) {
        _uiState.update { it.copy(selectedPlanId = planId) }
    }

    fun selectPayMethod(method: PayMethod) {
        _uiState.update { it.copy(payMethod = method) }
    }

    fun setAgreementChecked(checked: Boolean) {
        _uiState.update { it.copy(agreementChecked = checked) }
    }

    /**
     * Creates the order and asks the payment service. Runs [onFinished] afterwards so the caller
     * reloads the VIP state from the server.
     */
    fun subscribe(source: String, onFinished: suspend () -> Unit) {
        val state = _uiState.value
        if (state.isPaying) return
        if (!state.agreementChecked) {
            _uiState.update { it.copy(message = "请先阅读并同意会员协议和自动续费服务协议") }
            return
        }
        val plan = state.selectedPlan ?: return
        GlobalAnalytics.trackEvent(
            "membership_purchase_click",
            mapOf("source" to source, "plan_id" to plan.id, "pay_method" to state.payMethod.wireValue)
        )
        _uiState.update { it.copy(isPaying = true, message = null) }
        viewModelScope.launch {
            val message = when (val order = membershipRepository.createOrder(plan.id, state.payMethod.wireValue, source)) {
                is Resource.Success -> when (paymentService.pay(order.data.orderId, state.payMethod)) {
                    is PaymentResult.Unpaid -> PAYMENT_UNPAID_MESSAGE
                }
                is Resource.Error -> order.message ?: "下单失败，请稍后重试"
                Resource.Loading -> null
            }
            onFinished()
            _uiState.update { it.copy(isPaying = false, message = message) }
        }
    }
}
