/*
 * Plays voice messages through one MediaPlayer at a time. It exposes the playing message and the
 * next one to auto-play as state flows for the bubbles to observe. VoiceSpeaker owns the player
 * and ignores callbacks from a player it has already replaced. ChatVoicePlaybackCoordinator wraps
 * it, and when a voice ends it sets autoPlayRequestId to the following id in the playlist. Each
 * voiceBubble collects both flows. A tap goes through voiceBubbleClick, which stops, plays, or
 * marks a charge as pending. A LaunchedEffect starts playback once a charged voice's media URL
 * arrives or its auto-play request appears.
 */
package com.meldabex.moodly.ui.screens

import android.content.Context
import android.media.MediaPlayer
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.meldabex.moodly.config.AppEnvironment
import com.meldabex.moodly.data.model.Message
import com.meldabex.moodly.ui.theme.AppTheme
import java.io.IOException
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow

/*
 * Voice messages: content_type "voice", the audio in media_url, its length in extra "duration_seconds".
 * A character's voice may come locked (extra "locked", no media_url): it is charged first, then plays.
 */

data class AvailableVoice(val url: String, val mimeType: String?, val durationSeconds: Double?)

/** The speaker (a device: under Robolectric its stand-in) plays one URL or file at a time. */
internal class VoiceSpeaker {
    /**
     * A null player means idle; a non-null one is the only live player.
     */
    private var player: MediaPlayer? = null

    /**
     * True from play() until stop(), including the async preparing phase before audio starts.
     */
    val isPlaying: Boolean get() = player != null

    /**
     * Position is divided by a duration clamped to at least 1, so a zero or unknown duration
     * cannot divide by zero. Calls that throw give 0, and the result is clamped to 0..1; for
     * example, 3000 ms of 12000 ms gives 0.25.
     */
    val playedFraction: Double
        get() = player?.let { runCatching { it.currentPosition.toDouble() / it.duration.coerceAtLeast(1) }.getOrNull() }
            ?.coerceIn(0.0, 1.0) ?: 0.0

    fun play(source: String, onCompleted: () -> Unit = {}, onFailed: (Throwable) -> Unit = {}) {
        // Any earlier player is stopped and released first, so only one plays.
        stop()
        val mediaPlayer = MediaPlayer()
        // The field is set before the listeners are attached, so their identity checks recognize
        // this player.
        player = mediaPlayer
        try {
            // prepareAsync is used, so playback starts only in the prepared callback.
            mediaPlayer.setOnPreparedListener { it.start() }
            mediaPlayer.setOnCompletionListener {
                // The identity check drops completions from a replaced player, and stop() runs
                // before onCompleted so the state is already idle.
                if (player === it) stop().also { onCompleted() }
            }
            mediaPlayer.setOnErrorListener { failed, what, _ ->
                if (player === failed) stop().also { onFailed(IOException("语音播放失败（$what）")) }
                // Returning true marks the error as handled, which keeps MediaPlayer from also
                // calling the completion listener.
                true
            }
            mediaPlayer.setDataSource(source)
            // This returns at once; setup failures before it land in the catch below.
            mediaPlayer.prepareAsync()
        } catch (e: Exception) {
            // setDataSource can throw for a bad source. The player is released before the failure
            // is reported.
            stop()
            onFailed(e)
        }
    }

    fun stop() {
        val current = player ?: return
        // The field is cleared before stopping, so callbacks still arriving from this player fail
        // their identity check.
        player = null
        // stop() can throw IllegalStateException in some player states, so it is guarded, while
        // release() always runs.
        runCatching { current.stop() }
        current.release()
    }
}

/** Plays the chat's voice messages one at a time; when one ends, the next of its playlist is asked to play. */
class ChatVoicePlaybackCoordinator {
    private val speaker = VoiceSpeaker()
    /**
     * Id of the voice being played or prepared, and null when idle.
     */
    val playingMessageId = MutableStateFlow<String?>(null)
    /**
     * Id of the next voice that should start by itself, which its own bubble consumes.
     */
    val autoPlayRequestId = MutableStateFlow<String?>(null)

    fun play(message: Message, url: String, playlistIds: List<*>, onFailed: (Throwable) -> Unit) {
        // A new play cancels any pending auto-play request so the two cannot race.
        autoPlayRequestId.value = null
        playingMessageId.value = message.id
        speaker.play(
            url,
            onCompleted = {
                playingMessageId.value = null
                val index = playlistIds.indexOf(message.id)
                autoPlayRequestId.value = if (index >= 0) playlistIds.getOrNull(index + 1) as? String else null
            },
            onFailed = {
                playingMessageId.value = null
                onFailed(it)
            }
        )
    }

    /**
     * Clears both flows as well, so no bubble auto-plays after an explicit stop.
     */
    fun stop() {
        speaker.stop()
        playingMessageId.value = null
        autoPlayRequestId.value = null
    }
}

@Composable
fun rememberChatVoicePlaybackCoordinator(): ChatVoicePlaybackCoordinator {
    val coordinator = remember { ChatVoicePlaybackCoordinator() }
    // Leaving the composition stops the speaker and releases the MediaPlayer.
    DisposableEffect(coordinator) { onDispose { coordinator.stop() } }
    return coordinator
}

/** The click on a voice bubble: stop, play, or ask for the charge of a locked voice. */
@Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
fun voiceBubbleClick(
    isEnabled: Boolean,
    coordinator: ChatVoicePlaybackCoordinator,
    message: Message,
    isMine: Boolean,
    isLocked: Boolean,
    scope: CoroutineScope,
    mediaUrl: String,
    isPlaying: Boolean,
    playlistIds: List<*>,
    durationSeconds: Double?,
    onVoicePlaybackCharge: (Any?, Any?) -> Any?,
    onVoicePlaybackFailed: (Any?, Any?) -> Any?,
    context: Context,
    chargePendingState: MutableState<*>,
    playbackFailedState: MutableState<*>
): Any? {
    // The order matters. A playing bubble stops even though it has a URL, a URL plays, and only a
    // URL-less locked voice asks for a charge.
    when {
        isPlaying -> coordinator.stop()
        mediaUrl.isNotBlank() -> playChatVoice(coordinator, message, mediaUrl, playlistIds, onVoicePlaybackFailed, playbackFailedState as MutableState<Boolean>)
        // A locked voice on the user's own message does nothing.
        isLocked && !isMine -> {
            (chargePendingState as MutableState<Boolean>).value = true
            // Reaching here means mediaUrl is blank. Playback starts later through the bubble's
            // LaunchedEffect once the charged media URL comes back.
            onVoicePlaybackCharge(message, AvailableVoice(mediaUrl, message.extra["mime_type"] as? String, durationSeconds))
        }
    }
    return Unit
}

/** The voice bubble; the two Longs are the packed bubble and content Colors. */
@OptIn(ExperimentalFoundationApi::class)
@Suppress("UNCHECKED_CAST")
fun voiceBubble(
    message: Message,
    isMine: Boolean,
    bubbleColor: Long,
    contentColor: Long,
    coordinator: ChatVoicePlaybackCoordinator,
    playlistIds: List<*>,
    voicePlaybackLocked: Boolean,
    onVoiceTranscriptRefresh: (Any?) -> Any?,
    onVoicePlaybackCharge: (Any?, Any?) -> Any?,
    onVoicePlaybackFailed: (Any?, Any?) -> Any?,
    onLongPress: () -> Any?,
    changed: Int,
    changed1: Int,
    composer: Composer,
    changedByCaller: Int
): Any? {
    // Built as a composable lambda and then invoked with the supplied composer and a changed value
    // of 1.
    val content: @Composable () -> Unit = {
        val context = LocalContext.current
        val scope = rememberCoroutineScope()
        val playingMessageId by coordinator.playingMessageId.collectAsState()
        val autoPlayRequestId by coordinator.autoPlayRequestId.collectAsState()
        val chargePending = remember(message.id) { mutableStateOf(false) }
        val playbackFailed = remember(message.id) { mutableStateOf(false) }
        var showTranscript by remember(message.id) { mutableStateOf(false) }
        val mediaUrl = AppEnvironment.resolveRemoteUrl(message.mediaUrl).orEmpty()
        val durationSeconds = (message.extra["duration_seconds"] as? Number)?.toDouble()
        val isLocked = !isMine && mediaUrl.isBlank() && (voicePlaybackLocked || message.extra["locked"] == true)
        val isPlaying = playingMessageId == message.id
        // A charged voice plays once its media comes back; the playlist's next voice when the one before ends.
        LaunchedEffect(mediaUrl, autoPlayRequestId) {
            // The effect restarts on a new URL or a new request, and plays only with a URL plus
            // either a pending charge or an auto-play request for this message.
            val autoPlay = autoPlayRequestId == message.id
            if (mediaUrl.isNotBlank() && (chargePending.value || autoPlay)) {
                // The request is consumed before playing so the same id does not start again on a
                // later restart.
                if (autoPlay) coordinator.autoPlayRequestId.value = null
                chargePending.value = false
                playChatVoice(coordinator, message, mediaUrl, playlistIds, onVoicePlaybackFailed, playbackFailed)
            }
        }
        val label = when {
            // The labels are checked in order: playing, charge pending, locked, then play. A
            // duration is rounded with a minimum of 1, so 0.4 s shows 1 and 12.6 s shows 13.
            isPlaying -> "停止播放"
            chargePending.value -> "解锁中…"
            isLocked -> "解锁语音"
            else -> "播放语音"
        } + durationSeconds?.let { " ${it.roundToInt().coerceAtLeast(1)}秒" }.orEmpty()
        Column {
            // The Long is read as a packed ULong color value.
            Surface(
                color = Color(bubbleColor.toULong()),
                shape = RoundedCornerShape(16.dp),
                modifier = Modifier.combinedClickable(onLongClick = { onLongPress() }) {
                    // A new click holder is built on each tap with the values of this composition
                    // and invoked at once.
                    VoiceBubbleClick(
                        mediaUrl.isNotBlank() || isLocked, coordinator, message, isMine, isLocked, scope, mediaUrl, isPlaying,
                        playlistIds, durationSeconds, onVoicePlaybackCharge, onVoicePlaybackFailed, context, chargePending, playbackFailed
                    )()
                }
            ) {
                Text(label, color = Color(contentColor.toULong()), modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp))
            }
            // The flag is reset by playChatVoice before each play.
            if (playbackFailed.value) Text("播放失败", color = AppTheme.colors.error)
            if (showTranscript) Text(message.content.ifBlank { "正在转文字…" })
            // Opening the transcript with blank content also asks for a refresh; closing it only
            // hides the text.
            TextButton(onClick = {
                showTranscript = !showTranscript
                if (showTranscript && message.content.isBlank()) onVoiceTranscriptRefresh(message)
            }) { Text(if (showTranscript) "收起文字" else "转文字") }
        }
    }
    (content as (Composer, Int) -> Unit)(composer, 1)
    // The bubble's result is always Unit.
    return Unit
}

/**
 * Shared by tap and auto-play, so both clear and set the failure flag the same way.
 */
private fun playChatVoice(
    coordinator: ChatVoicePlaybackCoordinator,
    message: Message,
    url: String,
    playlistIds: List<*>,
    onVoicePlaybackFailed: (Any?, Any?) -> Any?,
    playbackFailed: MutableState<Boolean>
) {
    // An earlier failure notice disappears as soon as a new attempt starts.
    playbackFailed.value = false
    // Errors set the bubble's failure flag and are passed on with the message; completion is left
    // to the coordinator's playlist logic.
    coordinator.play(message, url, playlistIds) { error ->
        playbackFailed.value = true
        onVoicePlaybackFailed(message, error)
    }
}
