package com.meldabex.moodly.ui.voice

import android.content.Context
import android.util.Base64
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.meldabex.moodly.config.AppEnvironment
import com.meldabex.moodly.core.Resource
import com.meldabex.moodly.data.model.VoiceCallEndResponse
import com.meldabex.moodly.data.repository.MessageRepository
import com.meldabex.moodly.data.repository.VoiceCallIdleNotReadyException
import com.meldabex.moodly.data.repository.VoiceCallInterruptOnlyException
import com.meldabex.moodly.data.repository.VoiceCallNoSpeechException
import com.meldabex.moodly.data.repository.VoiceCallTtsUnavailableException
import com.meldabex.moodly.ui.screens.AndroidVoiceRecorderSession
import com.meldabex.moodly.ui.screens.VoiceSpeaker
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.util.UUID
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.HttpException

data class VoiceCallLine(val fromUser: Boolean, val text: String)

data class VoiceCallUiState(
    val connecting: Boolean = true,
    val sessionId: String? = null,
    val elapsedSeconds: Int = 0,
    val remainingSeconds: Int = 0,
    val lines: List<VoiceCallLine> = emptyList(),
    val status: String? = null,
    val busy: Boolean = false,
    val recording: Boolean = false,
    val speaking: Boolean = false,
    val outOfBalance: Boolean = false,
    /** Set once the call is over; [ended] is what it cost (null when it never started or ending failed). */
    val finished: Boolean = false,
    val ended: VoiceCallEndResponse? = null
)

/**
 * One voice call with the chat's character: typed or spoken turns, idle turns while the user is
 * silent, talking over a reply (barge-in), and the end with its charge. Replies are played
 * through the speaker.
 */
@HiltViewModel
class VoiceCallViewModel @Inject constructor(
    private val messageRepository: MessageRepository,
    @ApplicationContext private val appContext: Context
) : ViewModel() {
    private val _uiState = MutableStateFlow(VoiceCallUiState())
    val uiState: StateFlow<VoiceCallUiState> = _uiState.asStateFlow()

    private val speaker = VoiceSpeaker()
    private var recorder: AndroidVoiceRecorderSession? = null
    private var interruption: Interruption? = null
    private var lastAssistantMessageId: String? = null
    private var lastAssistantText = ""
    private var silentSeconds = 0
    private var idleTurnsSinceUser = 0
    private var started = false

    private class Interruption(val assistantMessageId: String?, val playedText: String)

    fun start(chatId: String) {
        if (started) return
        started = true
        viewModelScope.launch {
            when (val result = messageRepository.createVoiceCallMockSession(chatId)) {
                is Resource.Success -> {
                    val session = result.data
                    _uiState.update {
                        it.copy(
                            connecting = false,
                            sessionId = session.sessionId,
                            remainingSeconds = session.remainingSeconds,
                            lines = listOfNotNull(session.greeting?.takeIf { text -> text.isNotBlank() }?.let { text -> VoiceCallLine(false, text) })
                        )
                    }
                    runClock()
                }
                is Resource.Error -> _uiState.update {
                    it.copy(
                        connecting = false,
                        outOfBalance = result.throwable.isOutOfBalance(),
                        status = result.message ?: "通话连接失败"
                    )
                }
                Resource.Loading -> Unit
            }
        }
    }

    /** Counts the call's seconds: the balance running out ends the call, a long silence asks for an idle turn. */
    private suspend fun runClock() {
        while (!_uiState.value.finished) {
            delay(1_000)
            _uiState.update { it.copy(elapsedSeconds = it.elapsedSeconds + 1, speaking = speaker.isPlaying) }
            val state = _uiState.value
            if (state.finished) return
            if (state.remainingSeconds > 0 && state.elapsedSeconds >= state.remainingSeconds) {
                _uiState.update { it.copy(outOfBalance = true) }
                hangUp("balance_exhausted")
                return
            }
            if (state.busy || state.recording || state.speaking) {
                silentSeconds = 0
            } else if (++silentSeconds >= IDLE_AFTER_SECONDS) {
                silentSeconds = 0
                idleTurn()
            }
        }
    }

    fun sendText(text: String) {
        val content = text.trim()
        val sessionId = _uiState.value.sessionId ?: return
        if (content.isEmpty() || _uiState.value.busy || _uiState.value.finished) return
        val interrupted = interruptReply()
        userSpoke(content)
        viewModelScope.launch {
            val result = messageRepository.createVoiceCallTurn(
                sessionId = sessionId,
                text = content,
                clientMessageId = newTurnId(),
                audioB64 = null,
                mimeType = null,
                durationSeconds = null,
                interruptedAssistantMessageId = interrupted?.assistantMessageId,
                interruptedPlayedText = interrupted?.playedText,
                interruptedPlayedCharCount = interrupted?.playedText?.length,
                interruptedPlayedSegmentCount = interrupted?.playedText?.segmentCount(),
                bargeInConfirmed = interrupted?.let { true },
                bargeInStrongShort = null,
                localSpeechMs = null,
                localSpeechFrames = null,
                localVadSpeechFrames = null,
                localMaxAmplitude = null,
                localRmsAmplitude = null,
                localActiveRatio = null
            )
            when (result) {
                is Resource.Success -> reply(result.data.replyText, result.data.assistantMessageId) {
                    result.data.audioUrl?.let { AppEnvironment.resolveRemoteUrl(it) }
                }
                is Resource.Error -> turnFailed(result)
                Resource.Loading -> Unit
            }
        }
    }

    /** Starts the microphone; talking while a reply plays cuts into it. False when it cannot record. */
    fun startRecording(): Boolean {
        val state = _uiState.value
        if (state.sessionId == null || state.busy || state.recording || state.finished) return false
        interruption = interruptReply()
        val session = AndroidVoiceRecorderSession()
        if (!session.start(appContext)) {
            _uiState.update { it.copy(status = "无法打开麦克风") }
            return false
        }
        recorder = session
        _uiState.update { it.copy(recording = true, status = null) }
        return true
    }

    fun stopRecordingAndSend() {
        val session = recorder ?: return
        recorder = null
        val sessionId = _uiState.value.sessionId ?: return
        val file = session.stop()
        val measures = session.measures
        val duration = session.durationSeconds
        val interrupted = interruption
        interruption = null
        _uiState.update { it.copy(recording = false) }
        if (file == null) {
            _uiState.update { it.copy(status = NO_SPEECH_TEXT) }
            return
        }
        _uiState.update { it.copy(busy = true) }
        viewModelScope.launch {
            val audio = withContext(Dispatchers.IO) {
                Base64.encodeToString(file.readBytes(), Base64.NO_WRAP).also { file.delete() }
            }
            if (interrupted != null) {
                val verify = messageRepository.verifyVoiceCallBargeInVoiceprint(
                    sessionId = sessionId,
                    audioB64 = audio,
                    mimeType = AndroidVoiceRecorderSession.MIME_TYPE,
                    durationSeconds = duration
                )
                // Not the user's voice (nothing heard over the reply): as with no speech.
                if (verify is Resource.Success && !verify.data.verified) {
                    _uiState.update { it.copy(busy = false, status = NO_SPEECH_TEXT) }
                    return@launch
                }
            }
            val result = messageRepository.streamVoiceCallTurnAudio(
                sessionId = sessionId,
                text = null,
                clientMessageId = newTurnId(),
                audioB64 = audio,
                mimeType = AndroidVoiceRecorderSession.MIME_TYPE,
                durationSeconds = duration,
                interruptedAssistantMessageId = interrupted?.assistantMessageId,
                interruptedPlayedText = interrupted?.playedText,
                interruptedPlayedCharCount = interrupted?.playedText?.length,
                interruptedPlayedSegmentCount = interrupted?.playedText?.segmentCount(),
                bargeInConfirmed = interrupted?.let { true },
                bargeInStrongShort = interrupted?.let { duration < STRONG_SHORT_SECONDS },
                localSpeechMs = measures.speechMs,
                localSpeechFrames = measures.speechFrames,
                localVadSpeechFrames = measures.vadSpeechFrames,
                localMaxAmplitude = measures.maxAmplitude,
                localRmsAmplitude = measures.rmsAmplitude,
                localActiveRatio = measures.activeRatio
            )
            when (result) {
                is Resource.Success -> {
                    val stream = result.data
                    userSpoke(stream.asrText ?: "（语音）")
                    val audioFile = withContext(Dispatchers.IO) { saveReplyAudio(stream.body) }
                    reply(stream.spokenText, stream.assistantMessageId) { audioFile?.path }
                }
                is Resource.Error -> turnFailed(result)
                Resource.Loading -> Unit
            }
        }
    }

    private fun idleTurn() {
        val sessionId = _uiState.value.sessionId ?: return
        _uiState.update { it.copy(busy = true) }
        viewModelScope.launch {
            val stage = if (idleTurnsSinceUser == 0) "first" else "again"
            when (val result = messageRepository.createVoiceCallIdleTurn(sessionId = sessionId, stage = stage)) {
                is Resource.Success -> {
                    idleTurnsSinceUser++
                    reply(result.data.replyText, result.data.assistantMessageId) {
                        result.data.audioUrl?.let { AppEnvironment.resolveRemoteUrl(it) }
                    }
                }
                is Resource.Error -> turnFailed(result)
                Resource.Loading -> Unit
            }
        }
    }

    fun hangUp(reason: String = "user_hangup") {
        val state = _uiState.value
        if (state.finished) return
        speaker.stop()
        recorder?.releaseAndDelete()
        recorder = null
        val sessionId = state.sessionId
        if (sessionId == null) {
            _uiState.update { it.copy(finished = true, recording = false, speaking = false) }
            return
        }
        _uiState.update { it.copy(busy = true, recording = false, speaking = false, status = "正在挂断…") }
        viewModelScope.launch {
            val result = messageRepository.endVoiceCallSession(sessionId = sessionId, endReason = reason)
            _uiState.update {
                it.copy(
                    busy = false,
                    finished = true,
                    ended = (result as? Resource.Success)?.data,
                    status = (result as? Resource.Error)?.message
                )
            }
        }
    }

    private fun userSpoke(text: String) {
        silentSeconds = 0
        idleTurnsSinceUser = 0
        _uiState.update { it.copy(busy = true, status = null, lines = it.lines + VoiceCallLine(true, text)) }
    }

    private fun reply(text: String, assistantMessageId: String?, audioSource: () -> String?) {
        lastAssistantText = text
        lastAssistantMessageId = assistantMessageId
        silentSeconds = 0
        _uiState.update { it.copy(busy = false, lines = it.lines + VoiceCallLine(false, text)) }
        val source = audioSource() ?: return
        _uiState.update { it.copy(speaking = true) }
        speaker.play(
            source = source,
            onCompleted = { _uiState.update { it.copy(speaking = false) } },
            onFailed = { _uiState.update { it.copy(speaking = false) } }
        )
    }

    private fun turnFailed(error: Resource.Error) {
        val throwable = error.throwable
        _uiState.update { it.copy(busy = false) }
        when (throwable) {
            // The user only cut into the reply: nothing to answer.
            is VoiceCallInterruptOnlyException -> _uiState.update { it.copy(status = null) }
            is VoiceCallNoSpeechException -> _uiState.update { it.copy(status = NO_SPEECH_TEXT) }
            is VoiceCallTtsUnavailableException -> {
                throwable.replyText?.let { text -> reply(text, null) { null } }
                _uiState.update { it.copy(status = "语音暂不可用，已显示文字回复") }
            }
            // The character is not ready to speak up: the silence clock asks again later.
            is VoiceCallIdleNotReadyException -> silentSeconds = IDLE_AFTER_SECONDS - IDLE_RETRY_SECONDS
            else -> if (throwable.isOutOfBalance()) {
                _uiState.update { it.copy(outOfBalance = true) }
                hangUp("balance_exhausted")
            } else {
                _uiState.update { it.copy(status = error.message ?: "通话出错，请重试") }
            }
        }
    }

    /** Stops a reply that is playing and tells how much of it was heard. */
    private fun interruptReply(): Interruption? {
        if (!speaker.isPlaying) return null
        val played = lastAssistantText.take((lastAssistantText.length * speaker.playedFraction).toInt())
        speaker.stop()
        _uiState.update { it.copy(speaking = false) }
        return Interruption(lastAssistantMessageId, played)
    }

    private fun saveReplyAudio(body: okhttp3.ResponseBody): File? = runCatching {
        val target = File(appContext.cacheDir, "voice_call_reply.wav")
        body.use { response -> target.outputStream().use { response.byteStream().copyTo(it) } }
        target
    }.getOrNull()

    private fun String.segmentCount(): Int = split('。', '！', '？', '!', '?').count { it.isNotBlank() }

    private fun Throwable?.isOutOfBalance(): Boolean =
        (this as? HttpException)?.code() == 402 || this?.message?.contains("code=402") == true

    private fun newTurnId(): String = "turn_" + UUID.randomUUID().toString().replace("-", "").take(12)

    override fun onCleared() {
        speaker.stop()
        recorder?.releaseAndDelete()
    }

    private companion object {
        const val NO_SPEECH_TEXT = "没听清，请再说一次"
        const val IDLE_AFTER_SECONDS = 20
        const val IDLE_RETRY_SECONDS = 10
        const val STRONG_SHORT_SECONDS = 1.0
    }
}
