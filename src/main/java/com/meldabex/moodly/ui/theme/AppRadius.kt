package com.meldabex.moodly.ui.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * 圆角令牌，通过 AppTheme.radius 读取。
 */
data class AppRadiusValues(
    val sm: Dp,
    val md: Dp,
    val lg: Dp,
    val xl: Dp,
    val organic: Dp,
)

object AppRadius {
    val sm = 8.dp
    val md = 12.dp
    val lg = 16.dp
    val xl = 24.dp
    val organic = 28.dp
}
