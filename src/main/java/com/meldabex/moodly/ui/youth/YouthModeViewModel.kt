/*
 * Mirrors the persisted youth-mode state into one UI state flow and sends the enable, disable and
 * usage-tracking actions to the store. A collector started in init copies each store emission into
 * the UI state and leaves the view-only fields message and isSaving as they are. Enable and
 * disable check the passcode first and set isSaving while the store call runs. After a mode change
 * they clear the cached chat list, request chat and role list reloads, and then post a message.
 * The UI clears that message through clearToast.
 */
package com.meldabex.moodly.ui.youth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.meldabex.moodly.data.repository.ChatRepository
import com.meldabex.moodly.data.repository.YouthModePasscodeResult
import com.meldabex.moodly.data.repository.YouthModeStore
import com.meldabex.moodly.ui.chat.ChatRefreshCoordinator
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class YouthModeViewModel @Inject constructor(
    private val youthModeStore: YouthModeStore,
    private val chatRepository: ChatRepository,
    private val chatRefreshCoordinator: ChatRefreshCoordinator
) : ViewModel() {
    private val _uiState = MutableStateFlow(YouthModeUiState())
    val uiState: StateFlow<YouthModeUiState> = _uiState.asStateFlow()

    init {
        viewModelScope.launch {
            // Runs for the ViewModel's lifetime, and copy keeps message and isSaving, so a store
            // emission never wipes a pending toast or a saving flag.
            youthModeStore.state.collect { state ->
                _uiState.update {
                    it.copy(
                        isEnabled = state.isEnabled,
                        hasPasscode = state.hasPasscode,
                        lastPopupDate = state.lastPopupDate,
                        dailyUsageSeconds = state.dailyUsageSeconds,
                        lockedUntilMillis = state.lockedUntilMillis,
                        restriction = state.restriction
                    )
                }
            }
        }
    }

    fun enable(passcode: String) {
        // Trimming lets " 1234 " pass as 1234, and the trimmed value is what the store receives.
        val normalized = passcode.trim()
        if (!isValidPasscode(normalized)) {
            _uiState.update { it.copy(message = "请设置 4 位数字密码") }
            return
        }
        // This check comes after validation, so an invalid passcode still gets its message while a
        // save is running.
        if (_uiState.value.isSaving) return
        viewModelScope.launch {
            _uiState.update { it.copy(isSaving = true, message = null) }
            youthModeStore.enable(normalized)
            // No result of enable is checked, so the list reload always follows it.
            refreshListsAfterYouthModeChange()
            _uiState.update {
                it.copy(
                    isSaving = false,
                    message = "青少年模式已开启。"
                )
            }
        }
    }

    fun disable(passcode: String) {
        val normalized = passcode.trim()
        if (!isValidPasscode(normalized)) {
            _uiState.update { it.copy(message = "请输入 4 位数字密码") }
            return
        }
        if (_uiState.value.isSaving) return
        viewModelScope.launch {
            _uiState.update { it.copy(isSaving = true, message = null) }
            val result = youthModeStore.disable(normalized)
            // Only Success triggers the reload; Failure and Locked just set their message.
            if (result == YouthModePasscodeResult.Success) {
                refreshListsAfterYouthModeChange()
            }
            _uiState.update {
                it.copy(
                    isSaving = false,
                    message = when (result) {
                        YouthModePasscodeResult.Success -> "已退出青少年模式。"
                        YouthModePasscodeResult.Failure -> "密码错误，请重试。"
                        is YouthModePasscodeResult.Locked -> "密码错误次数过多，请稍后再试。"
                    }
                )
            }
        }
    }

    fun markDailyPopupSeen() {
        viewModelScope.launch {
            youthModeStore.markDailyPopupSeen()
        }
    }

    /**
     * Nothing changes the UI state here; any change the store makes reaches the UI only through
     * the init collector.
     */
    fun addForegroundUsage(seconds: Int) {
        viewModelScope.launch {
            youthModeStore.addForegroundUsage(seconds)
        }
    }

    fun refreshDailyUsageDate() {
        viewModelScope.launch {
            youthModeStore.refreshDailyUsageDate()
        }
    }

    fun clearToast() {
        _uiState.update { it.copy(message = null) }
    }

    private fun isValidPasscode(passcode: String): Boolean {
        // isDigit accepts any Unicode decimal digit, not only ASCII; "123" fails on length and
        // "12a4" fails on the letter.
        return passcode.length == 4 && passcode.all { it.isDigit() }
    }

    /**
     * Runs only after the store's suspend call has returned, so the clear and both reload requests
     * come after the mode change.
     */
    private suspend fun refreshListsAfterYouthModeChange() {
        // Drop the locally cached chat list, then ask the chat and role lists to reload.
        chatRepository.clearLocalChatList()
        chatRefreshCoordinator.requestListReload()
        chatRefreshCoordinator.requestRoleListRefresh()
    }
}
