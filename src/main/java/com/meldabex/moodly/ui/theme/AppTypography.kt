package com.meldabex.moodly.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * 应用的排版令牌。颜色不在样式里，由调用处或 Material 的内容颜色决定。
 */
data class AppTypography(
    val display: TextStyle,
    val title: TextStyle,
    val navigationTitle: TextStyle,
    val body: TextStyle,
    val bodyStrong: TextStyle,
    val caption: TextStyle,
    val label: TextStyle,
)

val appTypographyDisplay = TextStyle(fontSize = 28.sp, fontWeight = FontWeight.Bold, lineHeight = 34.sp)
val appTypographyTitle = TextStyle(fontSize = 20.sp, fontWeight = FontWeight.SemiBold, lineHeight = 26.sp)
val appTypographyNavigationTitle = TextStyle(fontSize = 17.sp, fontWeight = FontWeight.Medium, lineHeight = 22.sp)
val appTypographyBody = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.Normal, lineHeight = 21.sp)
val appTypographyBodyStrong = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.SemiBold, lineHeight = 21.sp)
val appTypographyCaption = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.Normal, lineHeight = 16.sp)
val appTypographyLabel = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.Medium, lineHeight = 18.sp)

/**
 * Material 排版，取自同一组应用样式。
 */
val moodlyTypography = Typography(
    displaySmall = appTypographyDisplay,
    headlineSmall = appTypographyTitle,
    titleLarge = appTypographyTitle,
    titleMedium = appTypographyNavigationTitle,
    bodyLarge = appTypographyBody,
    bodyMedium = appTypographyBody,
    bodySmall = appTypographyCaption,
    labelLarge = appTypographyLabel,
)
