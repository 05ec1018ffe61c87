package com.meldabex.moodly.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.meldabex.moodly.ui.components.AppBackButton
import com.meldabex.moodly.ui.theme.AppTheme

/** The voice pages' top bar: "返回" and the title. */
@Composable
internal fun VoicePageTopBar(title: String, onBack: () -> Unit, trailing: @Composable () -> Unit = {}) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        AppBackButton(onBack = onBack)
        Spacer(Modifier.width(8.dp))
        Text(
            text = title,
            style = AppTheme.typography.navigationTitle,
            color = AppTheme.colors.textPrimary,
            modifier = Modifier.weight(1f)
        )
        trailing()
    }
}

/** A choice among a few: its text stays the same, the selection shows in colour (and semantics). */
@Composable
internal fun VoiceChoiceChip(text: String, selected: Boolean, onClick: () -> Unit) {
    Surface(
        shape = RoundedCornerShape(16.dp),
        color = if (selected) AppTheme.colors.primarySoft else AppTheme.colors.surface,
        border = BorderStroke(1.dp, if (selected) AppTheme.colors.primary else AppTheme.colors.borderSoft),
        modifier = Modifier
            .padding(end = 8.dp, bottom = 8.dp)
            .clip(RoundedCornerShape(16.dp))
            .selectable(selected = selected, role = Role.RadioButton, onClick = onClick)
    ) {
        Text(
            text = text,
            style = AppTheme.typography.body,
            color = if (selected) AppTheme.colors.primary else AppTheme.colors.textPrimary,
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp)
        )
    }
}

/** A coloured circle with the first letter of the name, in place of a picture. */
@Composable
internal fun VoiceNameCircle(name: String, size: Dp = 44.dp) {
    Box(
        modifier = Modifier.size(size).clip(CircleShape).background(AppTheme.colors.accentSoft),
        contentAlignment = Alignment.Center
    ) {
        Text(text = name.trim().take(1), style = AppTheme.typography.bodyStrong, color = AppTheme.colors.accent)
    }
}
