package com.meldabex.moodly.ui.screens

import android.media.MediaPlayer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import com.meldabex.moodly.data.model.Message
import com.meldabex.moodly.data.model.VoicePlaybackChargeResponse
import java.io.IOException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** A voice that can be played: its media URL, type and length (what a charged playback gives). */
data class AvailableVoice(
    val url: String,
    val mimeType: String?,
    val durationSeconds: Double?
)

fun VoicePlaybackChargeResponse.toAvailableVoice(): AvailableVoice? =
    mediaUrl?.takeIf { it.isNotBlank() }?.let { AvailableVoice(it, mimeType, audioDurationSeconds) }

/**
 * The speaker: plays one URL or file path at a time through android.media.MediaPlayer. A new play
 * stops the previous one.
 */
internal class VoiceSpeaker {
    private var player: MediaPlayer? = null

    val isPlaying: Boolean get() = player != null

    /** How far the current sound has played, from 0 to 1 (0 when nothing plays). */
    val playedFraction: Double
        get() = player?.let { p ->
            runCatching { p.currentPosition.toDouble() / p.duration.coerceAtLeast(1) }.getOrNull()
        }?.coerceIn(0.0, 1.0) ?: 0.0

    fun play(source: String, onCompleted: () -> Unit, onFailed: (Throwable) -> Unit) {
        stop()
        val mediaPlayer = MediaPlayer()
        player = mediaPlayer
        try {
            mediaPlayer.setOnPreparedListener { it.start() }
            mediaPlayer.setOnCompletionListener {
                if (player === it) {
                    stop()
                    onCompleted()
                }
            }
            mediaPlayer.setOnErrorListener { erroredPlayer, what, extra ->
                if (player === erroredPlayer) {
                    stop()
                    onFailed(IOException("语音播放失败（$what/$extra）"))
                }
                true
            }
            mediaPlayer.setDataSource(source)
            mediaPlayer.prepareAsync()
        } catch (e: Exception) {
            stop()
            onFailed(e)
        }
    }

    fun stop() {
        val current = player ?: return
        player = null
        runCatching { current.stop() }
        current.release()
    }
}

/**
 * Plays the chat's voice messages one at a time. When a message of the playlist ends, the next id
 * of the playlist is offered through [autoPlayRequestId] for its bubble to start.
 */
class ChatVoicePlaybackCoordinator {
    private val speaker = VoiceSpeaker()
    private val _playingMessageId = MutableStateFlow<String?>(null)
    val playingMessageId: StateFlow<String?> = _playingMessageId.asStateFlow()
    private val _autoPlayRequestId = MutableStateFlow<String?>(null)
    val autoPlayRequestId: StateFlow<String?> = _autoPlayRequestId.asStateFlow()

    fun play(
        message: Message,
        url: String,
        playlistIds: List<String> = emptyList(),
        onFailed: (Throwable) -> Unit = {}
    ) {
        _autoPlayRequestId.value = null
        _playingMessageId.value = message.id
        speaker.play(
            source = url,
            onCompleted = {
                _playingMessageId.value = null
                val index = playlistIds.indexOf(message.id)
                _autoPlayRequestId.value = if (index >= 0) playlistIds.getOrNull(index + 1) else null
            },
            onFailed = { error ->
                _playingMessageId.value = null
                onFailed(error)
            }
        )
    }

    /** The bubble of [messageId] takes the auto-play request; true when it was for that message. */
    fun consumeAutoPlay(messageId: String): Boolean {
        if (_autoPlayRequestId.value != messageId) return false
        _autoPlayRequestId.value = null
        return true
    }

    fun stop() {
        speaker.stop()
        _playingMessageId.value = null
        _autoPlayRequestId.value = null
    }
}

/** One coordinator for the screen; it stops playing when the screen leaves. */
@Composable
fun rememberChatVoicePlaybackCoordinator(): ChatVoicePlaybackCoordinator {
    val coordinator = remember { ChatVoicePlaybackCoordinator() }
    DisposableEffect(coordinator) {
        onDispose { coordinator.stop() }
    }
    return coordinator
}
