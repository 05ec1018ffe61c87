package com.meldabex.moodly.ui.candy

import android.app.Activity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.meldabex.moodly.ads.RewardedAdCoordinator
import com.meldabex.moodly.config.AppFeatureFlags
import com.meldabex.moodly.core.Resource
import com.meldabex.moodly.data.model.CandyPackage
import com.meldabex.moodly.data.model.CandyTask
import com.meldabex.moodly.data.model.CandyTransaction
import com.meldabex.moodly.data.model.RewardedAdActivity
import com.meldabex.moodly.data.model.TaskActivity
import com.meldabex.moodly.data.model.VoiceCardPackage
import com.meldabex.moodly.data.repository.CandyRepository
import com.meldabex.moodly.data.repository.TaskCenterRepository
import com.meldabex.moodly.integration.analytics.GlobalAnalytics
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Shown when the payment service answers unpaid: the order stays unpaid, nothing is credited. */
const val PAYMENT_UNPAID_MESSAGE = "支付未完成"

/** Everything the candy screens show. message is the last result or error, shown as text. */
data class CandyUiState(
    val balance: Int = 0,
    val voiceCallSeconds: Int = 0,
    val isFirstRecharge: Boolean = false,
    val packages: List<CandyPackage> = emptyList(),
    val voiceCardPackages: List<VoiceCardPackage> = emptyList(),
    val payMethod: PayMethod = PayMethod.Alipay,
    val isPaying: Boolean = false,
    val message: String? = null,
    val rewardedAdActivity: RewardedAdActivity? = null,
    val checkedInToday: Boolean = false,
    val checkInReward: Int = 0,
    val checkInTotalDays: Int = 0,
    val tasks: List<CandyTask> = emptyList(),
    val activities: List<TaskActivity> = emptyList(),
    val inviteCode: String = "",
    val boundInviteCode: String? = null,
    val transactions: List<CandyTransaction> = emptyList(),
    val transactionTotal: Int = 0,
    val transactionPage: Int = 0,
    val isLoadingTransactions: Boolean = false
) {
    val hasMoreTransactions: Boolean
        get() = transactions.size < transactionTotal
}

/**
 * The candy screens' state: the wallet (balance, packages, top-up), check-in, tasks, the invite
 * code and the transactions. Balances always come from the server.
 */
@HiltViewModel
class CandyViewModel @Inject constructor(
    private val candyRepository: CandyRepository,
    internal val taskCenterRepository: TaskCenterRepository,
    private val paymentService: PaymentService,
    private val rewardedAdCoordinator: RewardedAdCoordinator
) : ViewModel() {
    internal val _uiState = MutableStateFlow(CandyUiState())
    val uiState: StateFlow<CandyUiState> = _uiState.asStateFlow()

    fun loadBalance() {
        viewModelScope.launch { refreshBalance() }
    }

    fun loadWallet() {
        viewModelScope.launch {
            refreshBalance()
            when (val packages = candyRepository.getPackages()) {
                is Resource.Success -> _uiState.update {
                    it.copy(packages = packages.data.packages, isFirstRecharge = packages.data.isFirstRecharge)
                }
                is Resource.Error -> showMessage(packages.message)
                Resource.Loading -> Unit
            }
            when (val voiceCards = candyRepository.getVoiceCardPackages()) {
                is Resource.Success -> _uiState.update { it.copy(voiceCardPackages = voiceCards.data) }
                is Resource.Error -> showMessage(voiceCards.message)
                Resource.Loading -> Unit
            }
            refreshRewardedAdConfig()
        }
    }

    fun selectPayMethod(method: PayMethod) {
        _uiState.update { it.copy(payMethod = method) }
    }

    /** Buys a candy or voice-card package: creates the order, then asks the payment service. */
    fun buyPackage(packageId: String, source: String) {
        if (!AppFeatureFlags.isCandyRechargeEnabled() || _uiState.value.isPaying) return
        val method = _uiState.value.payMethod
        GlobalAnalytics.trackEvent(
            "candy_recharge_click",
            mapOf("source" to source, "package_id" to packageId, "pay_method" to method.wireValue)
        )
        _uiState.update { it.copy(isPaying = true, message = null) }
        viewModelScope.launch {
            val message = when (val order = candyRepository.createOrder(packageId, method.wireValue, source)) {
                is Resource.Success -> when (paymentService.pay(order.data.orderId, method)) {
                    is PaymentResult.Unpaid -> PAYMENT_UNPAID_MESSAGE
                }
                is Resource.Error -> order.message ?: "下单失败，请稍后重试"
                Resource.Loading -> null
            }
            refreshBalance()
            _uiState.update { it.copy(isPaying = false, message = message) }
        }
    }

    fun watchRewardedAd(activity: Activity?) {
        viewModelScope.launch {
            when (val result = rewardedAdCoordinator.show(activity, _uiState.value.rewardedAdActivity)) {
                RewardedAdCoordinator.Result.Completed -> refreshBalance()
                is RewardedAdCoordinator.Result.Unavailable -> showMessage(result.message)
            }
        }
    }

    fun loadCheckIn() {
        viewModelScope.launch {
            refreshBalance()
            when (val status = taskCenterRepository.getCheckInStatus()) {
                is Resource.Success -> _uiState.update {
                    it.copy(
                        checkedInToday = status.data.checkedInToday,
                        checkInReward = status.data.reward,
                        checkInTotalDays = status.data.totalDays
                    )
                }
                is Resource.Error -> showMessage(status.message)
                Resource.Loading -> Unit
            }
        }
    }

    fun checkIn() {
        viewModelScope.launch {
            when (val result = taskCenterRepository.checkIn()) {
                is Resource.Success -> _uiState.update {
                    it.copy(
                        balance = result.data.balance,
                        checkedInToday = true,
                        checkInTotalDays = result.data.totalDays,
                        message = "签到成功，获得 ${result.data.reward} 糖果"
                    )
                }
                is Resource.Error -> showMessage(result.message ?: "签到失败，请稍后重试")
                Resource.Loading -> Unit
            }
        }
    }

    fun loadTasks() {
        viewModelScope.launch {
            refreshBalance()
            refreshTasks()
            refreshRewardedAdConfig()
        }
    }

    fun claimTask(taskId: String) {
        viewModelScope.launch {
            when (val result = taskCenterRepository.claimTask(taskId)) {
                is Resource.Success -> _uiState.update {
                    it.copy(balance = result.data.balance, message = "领取成功，获得 ${result.data.reward} 糖果")
                }
                is Resource.Error -> showMessage(result.message ?: "领取失败，请稍后重试")
                Resource.Loading -> Unit
            }
            refreshTasks()
        }
    }

    fun loadInviteCode() {
        viewModelScope.launch {
            when (val result = taskCenterRepository.getInviteCode()) {
                is Resource.Success -> _uiState.update {
                    it.copy(inviteCode = result.data.code, boundInviteCode = result.data.boundCode)
                }
                is Resource.Error -> showMessage(result.message)
                Resource.Loading -> Unit
            }
        }
    }

    fun bindInviteCode(code: String) {
        val trimmed = code.trim()
        if (trimmed.isEmpty()) {
            showMessage("请输入邀请码")
            return
        }
        viewModelScope.launch {
            when (val result = taskCenterRepository.bindInviteCode(trimmed)) {
                is Resource.Success -> _uiState.update {
                    it.copy(boundInviteCode = result.data.boundCode, message = "邀请码填写成功")
                }
                is Resource.Error -> showMessage(result.message ?: "填写失败，请稍后重试")
                Resource.Loading -> Unit
            }
        }
    }

    fun loadTransactions() {
        loadTransactionPage(1)
    }

    fun loadMoreTransactions() {
        val state = _uiState.value
        if (!state.isLoadingTransactions && state.hasMoreTransactions) loadTransactionPage(state.transactionPage + 1)
    }

    private fun loadTransactionPage(page: Int) {
        _uiState.update { it.copy(isLoadingTransactions = true) }
        viewModelScope.launch {
            when (val result = candyRepository.getTransactions(page, TRANSACTION_PAGE_SIZE)) {
                is Resource.Success -> _uiState.update {
                    val loaded = if (page == 1) result.data.list else it.transactions + result.data.list
                    it.copy(
                        transactions = loaded,
                        transactionTotal = result.data.total,
                        transactionPage = page,
                        balance = result.data.balance,
                        isLoadingTransactions = false
                    )
                }
                is Resource.Error -> _uiState.update {
                    it.copy(isLoadingTransactions = false, message = result.message)
                }
                Resource.Loading -> Unit
            }
        }
    }

    private suspend fun refreshBalance() {
        when (val result = candyRepository.getBalance()) {
            is Resource.Success -> _uiState.update {
                it.copy(balance = result.data.balance, voiceCallSeconds = result.data.voiceCallSeconds)
            }
            is Resource.Error -> showMessage(result.message)
            Resource.Loading -> Unit
        }
    }

    private suspend fun refreshTasks() {
        when (val result = taskCenterRepository.getTasks()) {
            is Resource.Success -> _uiState.update {
                it.copy(tasks = result.data.tasks, activities = result.data.activities)
            }
            is Resource.Error -> showMessage(result.message)
            Resource.Loading -> Unit
        }
    }

    private fun showMessage(message: String?) {
        if (message != null) _uiState.update { it.copy(message = message) }
    }

    private companion object {
        const val TRANSACTION_PAGE_SIZE = 20
    }
}
