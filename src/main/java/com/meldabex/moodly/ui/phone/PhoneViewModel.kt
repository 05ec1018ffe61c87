package com.meldabex.moodly.ui.phone

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import com.meldabex.moodly.config.AppFeatureFlags
import com.meldabex.moodly.data.model.PhoneDoor
import com.meldabex.moodly.data.model.PhoneDoorbell
import com.meldabex.moodly.integration.analytics.GlobalAnalytics
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The character's phone entries in the chat: the door in the header and the doorbell under a
 * reply. Both follow AppFeatureFlags.phoneInspectEnabled, which this version keeps off.
 */
@HiltViewModel
class PhoneViewModel @Inject constructor() : ViewModel() {
    private val _door = MutableStateFlow(PhoneDoor(enabled = AppFeatureFlags.phoneInspectEnabled))
    val door: StateFlow<PhoneDoor> = _door.asStateFlow()

    private val _doorbell = MutableStateFlow(PhoneDoorbell(visible = AppFeatureFlags.phoneInspectEnabled))
    val doorbell: StateFlow<PhoneDoorbell> = _doorbell.asStateFlow()

    fun onDoorbellImpression(chatId: String) {
        GlobalAnalytics.trackEvent("phone_doorbell_show", mapOf("chat_id" to chatId))
    }
}

@Composable
fun PhoneDoorbellPill(
    doorbell: PhoneDoorbell,
    onClick: () -> Unit,
    onImpression: () -> Unit
) {
    LaunchedEffect(doorbell) { if (doorbell.visible) onImpression() }
    Surface(shape = RoundedCornerShape(999.dp), modifier = Modifier.clickable(onClick = onClick)) {
        Text("看看TA的手机", modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp))
    }
}
