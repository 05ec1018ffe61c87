package com.meldabex.moodly.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.meldabex.moodly.ui.theme.AppTheme

/**
 * 页面左上角的返回按钮，显示文字“返回”。
 */
@Composable
fun AppBackButton(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    tint: Color = AppTheme.colors.textPrimary,
) {
    Text(
        text = "返回",
        modifier = modifier
            .clip(RoundedCornerShape(AppTheme.radius.sm))
            .clickable(role = Role.Button, onClick = onBack)
            .padding(horizontal = 6.dp, vertical = 8.dp),
        color = tint,
        style = AppTheme.typography.body,
    )
}
