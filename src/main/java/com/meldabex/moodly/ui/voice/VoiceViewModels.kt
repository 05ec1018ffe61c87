/*
 * Runs a live voice call and the voice library pages. `VoiceCallViewModel.start` opens a session
 * and keeps a one-second clock running until the call is finished. The clock raises an idle turn
 * after 20 quiet seconds. Typed text and recorded speech both go through `turn`, and its result,
 * like an idle turn's, goes through `answered`. `answered` saves the reply audio and either shows
 * and plays the reply or routes the error through `turnFailed`. Private fields share the last
 * reply, the silence count and any pending interruption across these calls.
 * `VoiceLibraryViewModel` just loads two repository results into state flows.
 */
package com.meldabex.moodly.ui.voice

import android.content.Context
import android.util.Base64
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.meldabex.moodly.core.Resource
import com.meldabex.moodly.data.model.VoiceCallAudioStreamResponse
import com.meldabex.moodly.data.model.MyVoiceItem
import com.meldabex.moodly.data.model.VoiceCallEndResponse
import com.meldabex.moodly.data.model.VoiceDetail
import com.meldabex.moodly.data.repository.MessageRepository
import com.meldabex.moodly.data.repository.VoiceCallIdleNotReadyException
import com.meldabex.moodly.data.repository.VoiceCallInterruptOnlyException
import com.meldabex.moodly.data.repository.VoiceCallNoSpeechException
import com.meldabex.moodly.data.repository.VoiceCallTtsUnavailableException
import com.meldabex.moodly.data.repository.VoiceRepository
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
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.HttpException

/**
 * `fromUser` is true only for lines added by `userSpoke`; the greeting and assistant replies are
 * false.
 */
data class VoiceCallLine(val fromUser: Boolean, val text: String)

/**
 * `busy` is true while a turn, idle turn or hang-up is in flight. It blocks new recordings and
 * keeps the silence count at zero. `finished` stops the clock loop.
 */
data class VoiceCallUiState(
    val sessionId: String? = null,
    val elapsedSeconds: Int = 0,
    val lines: List<VoiceCallLine> = emptyList(),
    val status: String? = null,
    val busy: Boolean = false,
    val recording: Boolean = false,
    val outOfBalance: Boolean = false,
    val finished: Boolean = false,
    val ended: VoiceCallEndResponse? = null
)

/** One voice call: typed or spoken turns, idle turns while the user is silent, talking over a reply, the end. */
@HiltViewModel
class VoiceCallViewModel @Inject constructor(
    private val messageRepository: MessageRepository,
    @ApplicationContext private val appContext: Context
) : ViewModel() {
    private val _uiState = MutableStateFlow(VoiceCallUiState())
    val uiState: StateFlow<VoiceCallUiState> = _uiState

    /**
     * The clock and `interruptReply` both read the speaker's playing state, so playback counts as
     * activity and can be cut into.
     */
    private val speaker = VoiceSpeaker()
    /**
     * Non-null only between a successful recorder start and `stopRecordingAndSend`. It also blocks
     * a second recording from starting.
     */
    private var recorder: AndroidVoiceRecorderSession? = null
    /**
     * Captured when recording starts and handed to the turn when recording stops, so the server
     * learns what part of the reply was heard before the user spoke.
     */
    private var interruption: Interruption? = null
    /**
     * Kept from the latest reply so `interruptReply` can work out how much of it had been played.
     */
    private var lastAssistantMessageId: String? = null
    private var lastAssistantText = ""
    /**
     * Quiet ticks since the last activity. It is reset by user lines, replies and any busy,
     * recording or playing tick.
     */
    private var silentSeconds = 0
    private var started = false

    private class Interruption(val assistantMessageId: String?, val playedText: String)

    /**
     * Runs only once per view model. A later call is ignored, even with another chatId.
     */
    fun start(chatId: String) {
        if (started) return
        started = true
        viewModelScope.launch {
            when (val result = messageRepository.createVoiceCallMockSession(chatId)) {
                is Resource.Success -> {
                    // A missing greeting yields an empty transcript rather than a blank line.
                    val greeting = listOfNotNull(result.data.greeting?.let { VoiceCallLine(false, it) })
                    _uiState.update { it.copy(sessionId = result.data.sessionId, lines = greeting) }
                    // The clock runs inside this coroutine and only after a session exists, so a
                    // failed start never counts time.
                    runClock()
                }
                is Resource.Error -> _uiState.update {
                    // Out-of-balance is detected by `isOutOfBalance`. Otherwise the server message
                    // is shown, with a fixed fallback text.
                    it.copy(outOfBalance = result.throwable.isOutOfBalance(), status = result.message ?: "通话连接失败")
                }
                Resource.Loading -> Unit
            }
        }
    }

    /** Counts the call's seconds; a long silence asks the character to speak up (an idle turn). */
    private suspend fun runClock() {
        // `finished` is checked once per tick. `hangUp` sets it only after the end request
        // returns, so the clock keeps ticking (with `busy` set) during hang-up.
        while (!_uiState.value.finished) {
            delay(1_000)
            _uiState.update { it.copy(elapsedSeconds = it.elapsedSeconds + 1) }
            val state = _uiState.value
            if (state.busy || state.recording || speaker.isPlaying) {
                silentSeconds = 0
            } else if (++silentSeconds >= IDLE_AFTER_SECONDS) {
                silentSeconds = 0
                // `busy` is set before the request so that later ticks reset the silence count
                // instead of firing a second idle turn.
                _uiState.update { it.copy(busy = true) }
                // Launched separately so the clock keeps counting while the idle request is
                // pending.
                viewModelScope.launch { answered(messageRepository.streamVoiceCallIdleTurnAudio(state.sessionId.orEmpty(), "silence")) }
            }
        }
    }

    /**
     * The reply is interrupted first, so the played share is measured before the speaker stops.
     * The user's line then shows at once, before the network turn.
     */
    fun sendText(text: String) {
        val interrupted = interruptReply()
        userSpoke(text)
        viewModelScope.launch { turn(text, null, null, interrupted) }
    }

    fun startRecording() {
        if (_uiState.value.sessionId == null || _uiState.value.busy || recorder != null) return
        // Starting to speak cuts off a playing reply. What was heard is held until the recording
        // is sent.
        interruption = interruptReply()
        val session = AndroidVoiceRecorderSession()
        // If the microphone cannot start, `recorder` stays null and only a status is shown.
        if (!session.start(appContext)) return _uiState.update { it.copy(status = "无法打开麦克风") }
        recorder = session
        _uiState.update { it.copy(recording = true, status = null) }
    }

    fun stopRecordingAndSend() {
        // `recorder` is cleared before stopping, so a second stop call returns early.
        val session = recorder ?: return
        recorder = null
        val file = session.stop()
        val interrupted = interruption
        interruption = null
        // A null file means nothing usable was captured, so no turn is sent.
        if (file == null) return _uiState.update { it.copy(recording = false, status = NO_SPEECH_TEXT) }
        _uiState.update { it.copy(recording = false, busy = true) }
        viewModelScope.launch {
            // Encoded off the main thread without line breaks. The temporary file is deleted once
            // read.
            val audio = withContext(Dispatchers.IO) { Base64.encodeToString(file.readBytes(), Base64.NO_WRAP).also { file.delete() } }
            // Talking over a reply counts only when the server hears the user's voice in it.
            if (interrupted != null) {
                val verify = messageRepository.verifyVoiceCallBargeInVoiceprint(
                    _uiState.value.sessionId.orEmpty(), audio, AndroidVoiceRecorderSession.MIME_TYPE, session.durationSeconds
                )
                // Only an explicit "not verified" answer drops the turn. A failed check, or a
                // verified one, still sends the audio.
                if (verify is Resource.Success && !verify.data.verified) {
                    return@launch _uiState.update { it.copy(busy = false, status = NO_SPEECH_TEXT) }
                }
            }
            turn(null, audio, session, interrupted)
        }
    }

    /**
     * Typed turns pass text only. Recorded turns pass audio plus the recorder's local speech
     * measurements, and interruption fields are sent only when a reply was cut off.
     */
    private suspend fun turn(text: String?, audio: String?, recorded: AndroidVoiceRecorderSession?, interrupted: Interruption?) {
        val duration = recorded?.durationSeconds
        // Each call gets a fresh random client message id, so a retried send is a new turn to the
        // server.
        val result = messageRepository.streamVoiceCallTurnAudio(
            sessionId = _uiState.value.sessionId.orEmpty(), text = text, clientMessageId = "turn_" + UUID.randomUUID(),
            audioB64 = audio, mimeType = audio?.let { AndroidVoiceRecorderSession.MIME_TYPE }, durationSeconds = duration,
            interruptedAssistantMessageId = interrupted?.assistantMessageId, interruptedPlayedText = interrupted?.playedText,
            interruptedPlayedCharCount = interrupted?.playedText?.length, interruptedPlayedSegmentCount = interrupted?.let { 1 },
            bargeInConfirmed = interrupted?.let { true },
            bargeInStrongShort = interrupted?.let { duration != null && duration < STRONG_SHORT_SECONDS },
            localSpeechMs = recorded?.speechMs, localSpeechFrames = recorded?.speechFrames,
            localVadSpeechFrames = recorded?.vadSpeechFrames, localMaxAmplitude = recorded?.maxAmplitude,
            localRmsAmplitude = recorded?.rmsAmplitude, localActiveRatio = recorded?.activeRatio
        )
        // For recordings, the user's line appears only after the server returns its transcription,
        // with a placeholder when none comes back. Typed text was already shown by `sendText`.
        if (result is Resource.Success && text == null) userSpoke(result.data.asrText ?: "（语音）")
        answered(result)
    }

    /**
     * Shared by user turns and idle turns, so both show replies and errors the same way.
     */
    private suspend fun answered(result: Resource<VoiceCallAudioStreamResponse>) {
        when (result) {
            is Resource.Success -> {
                // If saving fails the path is null, and the reply text is shown without playback.
                val audioFile = withContext(Dispatchers.IO) { saveReplyAudio(result.data.body) }
                reply(result.data.spokenText, result.data.assistantMessageId, audioFile?.path)
            }
            is Resource.Error -> turnFailed(result)
            Resource.Loading -> Unit
        }
    }

    /**
     * Stops audio and drops any recording before asking the server to end the call.
     */
    fun hangUp(reason: String = "user_hangup") {
        if (_uiState.value.finished) return
        speaker.stop()
        recorder?.releaseAndDelete()
        recorder = null
        // Without a session, for example after a failed start, the call finishes at once with no
        // server request.
        val sessionId = _uiState.value.sessionId ?: return _uiState.update { it.copy(finished = true) }
        _uiState.update { it.copy(busy = true, recording = false, status = "正在挂断…") }
        viewModelScope.launch {
            val result = messageRepository.endVoiceCallSession(sessionId, reason)
            // `ended` stays null if ending failed, but `finished` is set either way, which stops
            // the clock.
            _uiState.update { it.copy(finished = true, ended = (result as? Resource.Success)?.data) }
        }
    }

    private fun userSpoke(text: String) {
        silentSeconds = 0
        // `busy` stays true until `reply` or `turnFailed` clears it.
        _uiState.update { it.copy(busy = true, status = null, lines = it.lines + VoiceCallLine(true, text)) }
    }

    private fun reply(text: String, assistantMessageId: String?, audio: String?) {
        lastAssistantText = text
        lastAssistantMessageId = assistantMessageId
        silentSeconds = 0
        _uiState.update { it.copy(busy = false, lines = it.lines + VoiceCallLine(false, text)) }
        if (audio != null) speaker.play(audio)
    }

    private fun turnFailed(error: Resource.Error) {
        // Every error clears `busy` first, so the user can act again whatever the case.
        _uiState.update { it.copy(busy = false) }
        val throwable = error.throwable
        when {
            // The user only cut into the reply: nothing to answer.
            throwable is VoiceCallInterruptOnlyException -> Unit
            throwable is VoiceCallNoSpeechException -> _uiState.update { it.copy(status = NO_SPEECH_TEXT) }
            throwable is VoiceCallTtsUnavailableException -> {
                // When speech synthesis is unavailable, the reply text still reaches the
                // transcript, with no audio.
                throwable.replyText?.let { reply(it, null, null) }
                _uiState.update { it.copy(status = "语音暂不可用，已显示文字回复") }
            }
            // The character is not ready to speak up: the silence clock asks again sooner.
            throwable is VoiceCallIdleNotReadyException -> silentSeconds = IDLE_AFTER_SECONDS / 2
            throwable.isOutOfBalance() -> {
                _uiState.update { it.copy(outOfBalance = true) }
                // Ends the call with a distinct reason once the account runs out of balance.
                hangUp("balance_exhausted")
            }
            else -> _uiState.update { it.copy(status = error.message ?: "通话出错，请重试") }
        }
    }

    private fun interruptReply(): Interruption? {
        if (!speaker.isPlaying) return null
        // The played share is estimated from playback progress. For example, a 40-character reply
        // at 0.25 played keeps the first 10 characters, and `toInt` rounds down.
        val played = lastAssistantText.take((lastAssistantText.length * speaker.playedFraction).toInt())
        speaker.stop()
        return Interruption(lastAssistantMessageId, played)
    }

    /**
     * Every reply writes to the same cache file, replacing the previous one. Any I/O failure
     * yields null, and `use` closes the response body either way.
     */
    private fun saveReplyAudio(body: okhttp3.ResponseBody): File? = runCatching {
        File(appContext.cacheDir, "voice_call_reply.wav").also { target ->
            body.use { target.outputStream().use { out -> it.byteStream().copyTo(out) } }
        }
    }.getOrNull()

    private fun Throwable?.isOutOfBalance(): Boolean =
        (this as? HttpException)?.code() == 402 || this?.message?.contains("code=402") == true

    override fun onCleared() {
        speaker.stop()
        recorder?.releaseAndDelete()
    }

    private companion object {
        const val NO_SPEECH_TEXT = "没听清，请再说一次"
        const val IDLE_AFTER_SECONDS = 20
        const val STRONG_SHORT_SECONDS = 1.0
    }
}

/** The voice pages: the user's own voices (ready or not) and one voice with the roles that use it. */
@HiltViewModel
class VoiceLibraryViewModel @Inject constructor(private val voiceRepository: VoiceRepository) : ViewModel() {
    /**
     * Both flows start as Loading. A reload keeps showing the previous result until the new one
     * arrives.
     */
    private val _myVoices = MutableStateFlow<Resource<List<MyVoiceItem>>>(Resource.Loading)
    val myVoices: StateFlow<Resource<List<MyVoiceItem>>> = _myVoices
    private val _detail = MutableStateFlow<Resource<VoiceDetail>>(Resource.Loading)
    val detail: StateFlow<Resource<VoiceDetail>> = _detail

    fun loadMyVoices() {
        viewModelScope.launch { _myVoices.value = voiceRepository.getMyVoices() }
    }

    fun loadDetail(voiceId: String) {
        viewModelScope.launch { _detail.value = voiceRepository.getVoiceDetail(voiceId) }
    }
}
