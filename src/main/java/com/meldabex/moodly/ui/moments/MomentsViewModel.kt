package com.meldabex.moodly.ui.moments

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.meldabex.moodly.core.Resource
import com.meldabex.moodly.data.model.Moment
import com.meldabex.moodly.data.model.MomentNotification
import com.meldabex.moodly.data.repository.MomentRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

data class MomentsUiState(
    val moments: List<Moment> = emptyList(),
    val moment: Moment? = null,
    val notifications: List<MomentNotification> = emptyList(),
    val isLoading: Boolean = false,
    val isPosting: Boolean = false,
    val errorMessage: String? = null
)

/** The moments screens: the feed, a character's posts, one moment, the notifications, and posting. */
@HiltViewModel
class MomentsViewModel @Inject constructor(
    private val momentRepository: MomentRepository
) : ViewModel() {
    private val _uiState = MutableStateFlow(MomentsUiState())
    val uiState: StateFlow<MomentsUiState> = _uiState.asStateFlow()

    fun loadFeed() = load({ momentRepository.getMoments() }) { state, moments -> state.copy(moments = moments) }

    fun loadCharacterMoments(characterId: String) =
        load({ momentRepository.getCharacterMoments(characterId) }) { state, moments -> state.copy(moments = moments) }

    fun loadMoment(momentId: String) =
        load({ momentRepository.getMoment(momentId) }) { state, moment -> state.copy(moment = moment) }

    fun loadNotifications() =
        load({ momentRepository.getNotifications() }) { state, items -> state.copy(notifications = items) }

    /** Posts the text; gives the new moment, or null with the message shown. Blank text is refused. */
    suspend fun post(content: String): Moment? {
        if (content.isBlank()) {
            _uiState.update { it.copy(errorMessage = "请输入动态内容") }
            return null
        }
        if (_uiState.value.isPosting) return null
        _uiState.update { it.copy(isPosting = true, errorMessage = null) }
        val result = momentRepository.createMoment(content.trim())
        _uiState.update { it.copy(isPosting = false, errorMessage = (result as? Resource.Error)?.message) }
        return (result as? Resource.Success)?.data
    }

    private fun <T> load(request: suspend () -> Resource<T>, apply: (MomentsUiState, T) -> MomentsUiState) {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, errorMessage = null) }
            when (val result = request()) {
                is Resource.Success -> _uiState.update { apply(it, result.data).copy(isLoading = false) }
                is Resource.Error -> _uiState.update { it.copy(isLoading = false, errorMessage = result.message) }
                Resource.Loading -> Unit
            }
        }
    }
}
