/*
 * Backs the candy screens: each public call queues a coroutine that asks CandyRepository or
 * TaskCenterRepository and folds the answer into one CandyUiState flow. All calls go through the
 * private launch helper, so they run one after another in the order they were made. A success
 * copies fresh fields into the state, while an error only sets message and leaves the older values
 * shown. A purchase checks the feature flag, creates an order, hands it to PaymentService and
 * always ends by rereading the balance.
 */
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
import com.meldabex.moodly.data.model.InviteCode
import com.meldabex.moodly.data.model.RewardedAdActivity
import com.meldabex.moodly.data.model.TaskActivity
import com.meldabex.moodly.data.repository.CandyRepository
import com.meldabex.moodly.data.repository.TaskCenterRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** What the candy screens show; message is the last result or error. */
data class CandyUiState(
    val balance: Int = 0,
    val voiceCallSeconds: Int = 0,
    val isFirstRecharge: Boolean = false,
    val packages: List<CandyPackage> = emptyList(),
    val voiceCardPackages: List<CandyPackage> = emptyList(),
    val message: String? = null,
    val rewardedAdActivity: RewardedAdActivity? = null,
    val checkedInToday: Boolean = false,
    val checkInReward: Int = 0,
    val tasks: List<CandyTask> = emptyList(),
    val activities: List<TaskActivity> = emptyList(),
    val inviteCode: InviteCode = InviteCode(),
    val transactions: List<CandyTransaction> = emptyList(),
    val transactionTotal: Int = 0,
    val transactionPage: Int = 0
)

/** The wallet, check-in, tasks, invite code and transactions. Balances always come from the server. */
@HiltViewModel
class CandyViewModel @Inject constructor(
    private val candyRepository: CandyRepository,
    internal val taskCenterRepository: TaskCenterRepository,
    private val paymentService: PaymentService,
    private val rewardedAdCoordinator: RewardedAdCoordinator
) : ViewModel() {
    /**
     * Each update copies the previous state, so fields a step does not name keep their values.
     */
    internal val _uiState = MutableStateFlow(CandyUiState())
    val uiState = _uiState.asStateFlow()

    fun loadBalance() = launch { refreshBalance() }

    /**
     * Three requests in turn (balance, recharge packages, voice card packages). Each failure sets
     * message, so a later step's error replaces an earlier one's.
     */
    fun loadWallet() = launch {
        refreshBalance()
        candyRepository.getPackages().onSuccess { r ->
            _uiState.update { it.copy(packages = r.packages, isFirstRecharge = r.isFirstRecharge) }
        }
        candyRepository.getVoiceCardPackages().onSuccess { p -> _uiState.update { it.copy(voiceCardPackages = p) } }
    }

    /** Creates the order, then asks the payment service; the balance shown stays the server's. */
    fun buyPackage(packageId: String, method: PayMethod, source: String) {
        // With recharge off, the call returns before anything is queued: no order is created and
        // no message is set.
        if (!AppFeatureFlags.isCandyRechargeEnabled()) return
        launch {
            // The server receives method.wireValue ("alipay" or "wechat"). If createOrder fails,
            // its error message is shown and pay is never called.
            candyRepository.createOrder(packageId, method.wireValue, source).onSuccess { order ->
                if (!paymentService.pay(order.orderId, method)) showMessage(PAYMENT_UNPAID_MESSAGE)
            }
            // Runs whether the order and payment succeeded or not. If this read fails, its error
            // replaces any payment message.
            refreshBalance()
        }
    }

    fun watchRewardedAd(activity: Activity?) = launch {
        // The coordinator gets whatever ad configuration the state holds at that moment, which is
        // null until one has been stored.
        when (val result = rewardedAdCoordinator.show(activity, _uiState.value.rewardedAdActivity)) {
            // Only a completed ad rereads the balance; the shown value is never raised locally.
            RewardedAdCoordinator.Result.Completed -> refreshBalance()
            is RewardedAdCoordinator.Result.Unavailable -> showMessage(result.message)
        }
    }

    fun loadCheckIn() = launch {
        refreshBalance()
        taskCenterRepository.getCheckInStatus().onSuccess { s ->
            _uiState.update { it.copy(checkedInToday = s.checkedInToday, checkInReward = s.reward) }
        }
    }

    /**
     * The new balance comes from the check-in answer itself, with no extra getBalance call.
     * checkedInToday is set locally.
     */
    fun checkIn() = launch {
        taskCenterRepository.checkIn().onSuccess { r ->
            _uiState.update { it.copy(balance = r.balance, checkedInToday = true, message = "签到成功，获得 ${r.reward} 糖果") }
        }
    }

    fun loadTasks() = launch {
        refreshBalance()
        refreshTasks()
        refreshRewardedAdConfig()
    }

    fun claimTask(taskId: String) = launch {
        // Uses the balance returned by the claim. The task list is reloaded afterwards even when
        // the claim failed.
        taskCenterRepository.claimTask(taskId).onSuccess { r ->
            _uiState.update { it.copy(balance = r.balance, message = "领取成功，获得 ${r.reward} 糖果") }
        }
        refreshTasks()
    }

    fun loadInviteCode() = launch {
        taskCenterRepository.getInviteCode().onSuccess { c -> _uiState.update { it.copy(inviteCode = c) } }
    }

    fun bindInviteCode(code: String) = launch {
        // Spaces at either end are trimmed before sending. An empty result is still sent and left
        // for the server to answer.
        taskCenterRepository.bindInviteCode(code.trim()).onSuccess { c ->
            _uiState.update { it.copy(inviteCode = c, message = "邀请码填写成功") }
        }
    }

    /** Loads a page of transactions (newest first); page 1 replaces the list, later pages extend it. */
    fun loadTransactions(page: Int = 1) = launch {
        candyRepository.getTransactions(page).onSuccess { r ->
            _uiState.update {
                // Example: page 1 with 20 items, then page 2 with 20, gives 40. Asking for page 1
                // again resets the list to the new first 20. Later pages are appended as they
                // come, with no check for entries already held.
                val list = if (page == 1) r.list else it.transactions + r.list
                // The balance is taken from the transaction answer too, so this screen refreshes
                // it without a separate call.
                it.copy(transactions = list, transactionTotal = r.total, transactionPage = page, balance = r.balance)
            }
        }
    }

    /**
     * Sets both balance and voice call seconds together. A failure leaves both as they were and
     * shows the error.
     */
    private suspend fun refreshBalance() = candyRepository.getBalance().onSuccess { b ->
        _uiState.update { it.copy(balance = b.balance, voiceCallSeconds = b.voiceCallSeconds) }
    }

    private suspend fun refreshTasks() = taskCenterRepository.getTasks().onSuccess { r ->
        _uiState.update { it.copy(tasks = r.tasks, activities = r.activities) }
    }

    /**
     * Success runs the block and Error shows its message, which may be null and then clears the
     * message. Any other Resource does nothing.
     */
    private inline fun <T> Resource<T>.onSuccess(block: (T) -> Unit) {
        if (this is Resource.Success) block(data) else if (this is Resource.Error) showMessage(message)
    }

    /**
     * Overwrites the single message slot, so only the latest result or error is kept.
     */
    private fun showMessage(message: String?) = _uiState.update { it.copy(message = message) }

    // One call at a time, in the order asked, so a late answer never overwrites a newer one (a balance load after a check-in).
    private val calls = Mutex()

    /**
     * A block that calls launch only queues the new call behind itself, because that call runs in
     * its own coroutine.
     */
    private fun launch(block: suspend () -> Unit) {
        // viewModelScope cancels both waiting and running calls when the view model is cleared.
        viewModelScope.launch { calls.withLock { block() } }
    }
}
