/*
 * Cleans up voice recording when its Compose effect leaves composition. It releases and deletes
 * any active recorder session, drops the reference and resets the start time and elapsed seconds
 * to zero.
 */
package com.meldabex.moodly.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

internal class VoiceRecorderDisposeEffect(
    private val activeVoiceRecorderState: MutableState<AndroidVoiceRecorderSession?>,
    private val voiceRecordingStartedAtMillisState: MutableLongState,
    private val voiceRecordingElapsedSecondsState: MutableIntState
) : DisposableEffectResult {
    override fun dispose() {
        // The safe call makes this a no-op when nothing is recording, so disposing twice or with
        // no session does no harm.
        activeVoiceRecorderState.value?.releaseAndDelete()
        activeVoiceRecorderState.value = null
        voiceRecordingStartedAtMillisState.longValue = 0L
        voiceRecordingElapsedSecondsState.intValue = 0
    }
}
