package com.meldabex.moodly.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Material 配色方案的种子颜色，与 AppColors 的品牌值一致。
 */
val moodlyPrimary = appColorPrimary
val moodlyPrimaryGradientStart = Color(0xFF8B6CFF)
val moodlyPrimaryGradientEnd = appColorAccent
val moodlyBackground = appColorBackground
val moodlyTextPrimary = appColorTextPrimary
val moodlySurface = appColorSurface
