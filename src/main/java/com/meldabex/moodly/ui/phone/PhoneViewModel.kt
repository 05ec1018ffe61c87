/*
 * Holds whether the phone entries are shown, and reports doorbell impressions to analytics. The
 * pill composable draws the entry and fires its impression callback.
 */
package com.meldabex.moodly.ui.phone

import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.lifecycle.ViewModel
import com.meldabex.moodly.config.AppFeatureFlags
import com.meldabex.moodly.data.model.PhoneDoor
import com.meldabex.moodly.data.model.PhoneDoorbell
import com.meldabex.moodly.integration.analytics.GlobalAnalytics
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow

/** The character's phone entries in the chat (header door, doorbell under a reply): AppFeatureFlags.phoneInspectEnabled, off in this version. */
@HiltViewModel
class PhoneViewModel @Inject constructor() : ViewModel() {
    /**
     * The flag's value is copied in at construction, and this class never updates either flow
     * afterwards.
     */
    val door = MutableStateFlow(PhoneDoor(enabled = AppFeatureFlags.phoneInspectEnabled))
    val doorbell = MutableStateFlow(PhoneDoorbell(visible = AppFeatureFlags.phoneInspectEnabled))

    fun onDoorbellImpression(chatId: String) = GlobalAnalytics.trackEvent("phone_doorbell_show", mapOf("chat_id" to chatId))
}

@Composable
fun PhoneDoorbellPill(doorbell: PhoneDoorbell, onClick: () -> Unit, onImpression: () -> Unit) {
    // Keyed on the doorbell value, so the impression fires once when the pill enters composition
    // and again only when a different doorbell arrives, not on every recomposition.
    LaunchedEffect(doorbell) { onImpression() }
    // The onClick handler is wired straight to the button; this composable adds nothing to it.
    TextButton(onClick = onClick) { Text("看看TA的手机") }
}
