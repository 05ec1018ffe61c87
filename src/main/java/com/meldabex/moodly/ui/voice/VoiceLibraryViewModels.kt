package com.meldabex.moodly.ui.voice

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.meldabex.moodly.core.Resource
import com.meldabex.moodly.data.model.MyVoiceItem
import com.meldabex.moodly.data.model.VoiceDetail
import com.meldabex.moodly.data.repository.VoiceRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

data class MyVoicesUiState(
    val isLoading: Boolean = true,
    val voices: List<MyVoiceItem> = emptyList(),
    val error: String? = null
)

/** The user's own voices, ready or not. */
@HiltViewModel
class MyVoicesViewModel @Inject constructor(
    private val voiceRepository: VoiceRepository
) : ViewModel() {
    private val _uiState = MutableStateFlow(MyVoicesUiState())
    val uiState: StateFlow<MyVoicesUiState> = _uiState.asStateFlow()

    init {
        load()
    }

    fun load() {
        _uiState.value = _uiState.value.copy(isLoading = true, error = null)
        viewModelScope.launch {
            _uiState.value = when (val result = voiceRepository.getMyVoices()) {
                is Resource.Success -> MyVoicesUiState(isLoading = false, voices = result.data)
                is Resource.Error -> MyVoicesUiState(isLoading = false, error = result.message ?: "音色加载失败")
                Resource.Loading -> _uiState.value
            }
        }
    }
}

data class VoiceDetailUiState(
    val isLoading: Boolean = true,
    val voice: VoiceDetail? = null,
    val error: String? = null
)

/** One voice with the roles that speak with it. */
@HiltViewModel
class VoiceDetailViewModel @Inject constructor(
    private val voiceRepository: VoiceRepository
) : ViewModel() {
    private val _uiState = MutableStateFlow(VoiceDetailUiState())
    val uiState: StateFlow<VoiceDetailUiState> = _uiState.asStateFlow()

    fun load(voiceId: String) {
        _uiState.value = _uiState.value.copy(isLoading = true, error = null)
        viewModelScope.launch {
            _uiState.value = when (val result = voiceRepository.getVoiceDetail(voiceId)) {
                is Resource.Success -> VoiceDetailUiState(isLoading = false, voice = result.data)
                is Resource.Error -> VoiceDetailUiState(isLoading = false, error = result.message ?: "音色加载失败")
                Resource.Loading -> _uiState.value
            }
        }
    }
}
