package com.meldabex.moodly.ui.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * 间距令牌，通过 AppTheme.spacing 读取。
 */
data class AppSpacingValues(
    val pageHorizontal: Dp,
    val pageTopContent: Dp,
    val componentPadding: Dp,
    val element: Dp,
    val xs: Dp,
    val sm: Dp,
    val md: Dp,
    val lg: Dp,
    val xl: Dp,
    val xxl: Dp,
)

object AppSpacing {
    val pageHorizontal = 16.dp
    val pageTopContent = 12.dp
    val componentPadding = 12.dp
    val element = 8.dp
    val xs = 4.dp
    val sm = 8.dp
    val md = 12.dp
    val lg = 16.dp
    val xl = 24.dp
    val xxl = 32.dp
}
