package com.meldabex.moodly.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.meldabex.moodly.config.AppEnvironment
import com.meldabex.moodly.data.model.Message
import com.meldabex.moodly.ui.theme.AppTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/*
 * Voice messages in the chat. A voice message has content_type "voice", its audio in media_url and
 * in extra "duration_seconds"; a character's voice may come "locked" (extra "locked" = true, no
 * media_url): it is charged first and plays once the charged message comes back with its media.
 */

/**
 * The click on a voice bubble (ChatDetailScreenLambda107): stops this message when it plays, plays
 * its media, or asks for the charge of a locked voice. chargePendingState and playbackFailedState
 * are the bubble's MutableState<Boolean>s.
 */
fun chatDetailAction107(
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
    @Suppress("UNCHECKED_CAST")
    val chargePending = chargePendingState as MutableState<Boolean>
    @Suppress("UNCHECKED_CAST")
    val playbackFailed = playbackFailedState as MutableState<Boolean>
    if (isPlaying) {
        coordinator.stop()
        return Unit
    }
    if (!isEnabled) {
        Toast.makeText(context, "语音还没准备好", Toast.LENGTH_SHORT).show()
        return Unit
    }
    playbackFailed.value = false
    if (mediaUrl.isNotBlank()) {
        scope.launch {
            playChatVoice(coordinator, message, mediaUrl, playlistIds, context, onVoicePlaybackFailed, playbackFailed)
        }
    } else if (isLocked && !isMine) {
        // The charge is asked again on a second click while pending; the server charges once.
        chargePending.value = true
        onVoicePlaybackCharge(
            message,
            AvailableVoice(url = mediaUrl, mimeType = message.extra["mime_type"] as? String, durationSeconds = durationSeconds)
        )
    }
    return Unit
}

/**
 * The voice bubble (ChatDetailScreenLambda109). The two Longs are the packed values of the bubble
 * and content Colors (Color.value.toLong()); changed and changed1 are the caller's change flags.
 */
fun chatDetailAction109(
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
    val content: @Composable () -> Unit = {
        VoiceBubble(
            message = message,
            isMine = isMine,
            bubbleColor = Color(bubbleColor.toULong()),
            contentColor = Color(contentColor.toULong()),
            coordinator = coordinator,
            playlistIds = playlistIds,
            voicePlaybackLocked = voicePlaybackLocked,
            onVoiceTranscriptRefresh = onVoiceTranscriptRefresh,
            onVoicePlaybackCharge = onVoicePlaybackCharge,
            onVoicePlaybackFailed = onVoicePlaybackFailed,
            onLongPress = onLongPress
        )
    }
    @Suppress("UNCHECKED_CAST")
    (content as (Composer, Int) -> Unit)(composer, 1)
    return Unit
}

internal fun playChatVoice(
    coordinator: ChatVoicePlaybackCoordinator,
    message: Message,
    url: String,
    playlistIds: List<*>,
    context: Context,
    onVoicePlaybackFailed: (Any?, Any?) -> Any?,
    playbackFailed: MutableState<Boolean>
) {
    coordinator.play(message, url, playlistIds.filterIsInstance<String>()) { error ->
        playbackFailed.value = true
        Toast.makeText(context, "语音播放失败", Toast.LENGTH_SHORT).show()
        onVoicePlaybackFailed(message, error)
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun VoiceBubble(
    message: Message,
    isMine: Boolean,
    bubbleColor: Color,
    contentColor: Color,
    coordinator: ChatVoicePlaybackCoordinator,
    playlistIds: List<*>,
    voicePlaybackLocked: Boolean,
    onVoiceTranscriptRefresh: (Any?) -> Any?,
    onVoicePlaybackCharge: (Any?, Any?) -> Any?,
    onVoicePlaybackFailed: (Any?, Any?) -> Any?,
    onLongPress: () -> Any?
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val playingMessageId by coordinator.playingMessageId.collectAsState()
    val autoPlayRequestId by coordinator.autoPlayRequestId.collectAsState()
    val chargePending = remember(message.id) { mutableStateOf(false) }
    val playbackFailed = remember(message.id) { mutableStateOf(false) }
    val showTranscript = remember(message.id) { mutableStateOf(false) }
    val mediaUrl = AppEnvironment.resolveRemoteUrl(message.mediaUrl).orEmpty()
    val durationSeconds = (message.extra["duration_seconds"] as? Number)?.toDouble()
    val isLocked = !isMine && mediaUrl.isBlank() && (voicePlaybackLocked || message.extra["locked"] == true)
    val isPlaying = playingMessageId == message.id

    // A charged voice comes back with its media: it plays then. The next voice of the playlist
    // plays when the one before it ends.
    LaunchedEffect(mediaUrl, chargePending.value) {
        if (chargePending.value && mediaUrl.isNotBlank()) {
            chargePending.value = false
            playChatVoice(coordinator, message, mediaUrl, playlistIds, context, onVoicePlaybackFailed, playbackFailed)
        }
    }
    LaunchedEffect(autoPlayRequestId, mediaUrl) {
        if (mediaUrl.isNotBlank() && coordinator.consumeAutoPlay(message.id)) {
            playChatVoice(coordinator, message, mediaUrl, playlistIds, context, onVoicePlaybackFailed, playbackFailed)
        }
    }

    val seconds = durationSeconds?.let { "${kotlin.math.round(it).toInt().coerceAtLeast(1)}秒" }.orEmpty()
    val label = when {
        isPlaying -> "停止播放 $seconds"
        chargePending.value -> "解锁中…"
        isLocked -> "解锁语音 $seconds"
        else -> "播放语音 $seconds"
    }.trim()
    val onClick = ChatDetailScreenLambda107(
        mediaUrl.isNotBlank() || isLocked,
        coordinator,
        message,
        isMine,
        isLocked,
        scope,
        mediaUrl,
        isPlaying,
        playlistIds,
        durationSeconds,
        onVoicePlaybackCharge,
        onVoicePlaybackFailed,
        context,
        chargePending,
        playbackFailed
    )
    Column(modifier = Modifier.widthIn(max = 240.dp)) {
        Surface(
            color = bubbleColor,
            shape = RoundedCornerShape(16.dp),
            modifier = Modifier.combinedClickable(
                onClick = { onClick() },
                onLongClick = { onLongPress() }
            )
        ) {
            Text(
                text = label,
                color = contentColor,
                style = AppTheme.typography.body,
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp)
            )
        }
        if (playbackFailed.value) {
            Text(text = "播放失败", color = AppTheme.colors.error, style = AppTheme.typography.caption)
        }
        if (showTranscript.value) {
            Text(
                text = message.content.ifBlank { "正在转文字…" },
                style = AppTheme.typography.caption,
                color = AppTheme.colors.textSecondary,
                modifier = Modifier.padding(top = 4.dp)
            )
        }
        TextButton(
            onClick = {
                showTranscript.value = !showTranscript.value
                if (showTranscript.value && message.content.isBlank()) onVoiceTranscriptRefresh(message)
            }
        ) {
            Text(text = if (showTranscript.value) "收起文字" else "转文字", style = AppTheme.typography.caption)
        }
    }
}
