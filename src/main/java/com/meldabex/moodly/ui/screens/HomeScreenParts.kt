package com.meldabex.moodly.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.meldabex.moodly.ui.components.AppBackButton
import com.meldabex.moodly.ui.theme.AppTheme
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** A role's or author's avatar: a coloured circle with the first letter of the name. */
@Composable
internal fun HomeLetterAvatar(name: String, modifier: Modifier = Modifier, size: Dp = 44.dp) {
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(AppTheme.colors.primarySoft),
        contentAlignment = Alignment.Center
    ) {
        Text(text = name.take(1), style = AppTheme.typography.bodyStrong, color = AppTheme.colors.primary)
    }
}

/** The top bar of the Home, role and moments pages: back (when given), title, actions. */
@Composable
internal fun HomePageTopBar(
    title: String,
    onBack: (() -> Unit)?,
    actions: @Composable RowScope.() -> Unit = {}
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .padding(horizontal = 8.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (onBack != null) AppBackButton(onBack = onBack)
        Text(
            text = title,
            style = AppTheme.typography.navigationTitle,
            color = AppTheme.colors.textPrimary,
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 8.dp)
        )
        actions()
    }
}

/** "MM-dd HH:mm" of an epoch-ms time; empty for none. */
internal fun formatHomeTime(epochMillis: Long): String =
    if (epochMillis <= 0) "" else SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(Date(epochMillis))
