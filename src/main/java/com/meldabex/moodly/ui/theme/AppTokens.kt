/*
 * Collects the app's visual design values as top-level constants: colors as ARGB literals, text
 * styles, and spacing and radius sizes. The data classes name each token group field by field. The
 * `appColor*` and `appTypography*` values and the `AppSpacing` and `AppRadius` objects supply the
 * actual sizes and colors. The `moodly*` aliases and `moodlyTypography` feed MoodlyTheme's
 * Material color schemes and type scale. There, primary, secondary and tertiary (and the light
 * background) are then replaced by brand colors.
 */
package com.meldabex.moodly.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// 主题令牌：颜色、排版、间距、圆角。AppTheme 用 BrandConfig 覆盖背景、主色与强调色。
data class AppColors(
    val background: Color,
    val surface: Color,
    val primary: Color,
    val primarySoft: Color,
    val accent: Color,
    val accentSoft: Color,
    val accentCoral: Color,
    val textPrimary: Color,
    val textSecondary: Color,
    val textInverse: Color,
    val textMuted: Color,
    val borderSoft: Color,
    val borderSubtle: Color,
    val shadow: Color,
    val success: Color,
    val error: Color,
    val errorSoft: Color,
    val warning: Color,
    val info: Color,
    val paperBackground: Color,
    val softGreyBackground: Color,
    val softPeachBackground: Color,
    val sunsetFade: Color,
    val sunsetDeepBlue: Color,
    val sunsetDuskBlue: Color,
    val sunsetDuskPink: Color,
    val sunsetOrange: Color,
    val sunsetSun: Color,
    val nightBlack: Color,
    val nightBlueDeep: Color,
    val nightBluePurple: Color,
    val coinGold: Color,
    val coinLight: Color,
    val coinGlow: Color,
    val coinDeep: Color,
    val blush: Color,
    val blushGlow: Color,
    val peachGlow: Color,
    val lilacGlow: Color,
    val creamGlow: Color,
    val statusAvailable: Color,
    val statusBusy: Color,
    val statusAway: Color,
    val statusSleeping: Color,
    val softGreyText: Color,
    val unselectedTab: Color,
    val cardShadowPink: Color,
    val tape: Color,
    val bubbleSelf: Color,
    val bubbleSelfBorder: Color,
    val bubbleOther: Color,
    val bubbleOtherBorder: Color,
    val unreadBadge: Color,
)

/**
 * Each literal is 0xAARRGGBB, so a leading FF means fully opaque. Several tokens below repeat
 * another token's value as a separate literal, so changing one leaves its twin unchanged.
 */
val appColorBackground = Color(0xFFF4F0FF)
val appColorSurface = Color(0xFFFFFFFF)
val appColorPrimary = Color(0xFF7657F6)
val appColorPrimarySoft = Color(0xFFECE7FF)
val appColorAccent = Color(0xFFFF6172)
val appColorAccentSoft = Color(0xFFFFE7EA)
val appColorAccentCoral = Color(0xFFFF7F6B)
val appColorTextPrimary = Color(0xFF231E36)
val appColorTextSecondary = Color(0xFF5B556E)
val appColorTextInverse = Color(0xFFFFFFFF)
val appColorTextMuted = Color(0xFF767089)
val appColorBorderSoft = Color(0xFFE2DCF4)
val appColorBorderSubtle = Color(0xFFEFEBF8)
val appColorSuccess = Color(0xFF23894D)
val appColorError = Color(0xFFD93844)
val appColorErrorSoft = Color(0xFFFFE9EA)
val appColorWarning = Color(0xFFB86E00)
val appColorInfo = Color(0xFF2F6FDB)
val appColorPaperBackground = Color(0xFFFFFCF6)
val appColorSoftGreyBackground = Color(0xFFF5F4F8)
val appColorSoftPeachBackground = Color(0xFFFFF3EC)
val appColorSunsetFade = Color(0xFFFFE4D8)
val appColorSunsetDeepBlue = Color(0xFF1F2A5C)
val appColorSunsetDuskBlue = Color(0xFF4B5B9C)
/**
 * Same value as `appColorAccent`, but defined independently of it.
 */
val appColorSunsetDuskPink = Color(0xFFFF6172)
val appColorSunsetOrange = Color(0xFFFF8A4C)
val appColorSunsetSun = Color(0xFFFFC56B)
val appColorNightBlack = Color(0xFF100E1B)
val appColorNightBlueDeep = Color(0xFF1B1F4B)
val appColorNightBluePurple = Color(0xFF3A2F7A)
val appColorCoinGold = Color(0xFFF5B301)
val appColorCoinLight = Color(0xFFFFE6A0)
val appColorCoinGlow = Color(0xFFFFF4D1)
val appColorCoinDeep = Color(0xFF9A6500)
val appColorBlush = Color(0xFFFF8FA3)
val appColorBlushGlow = Color(0xFFFFE2E8)
val appColorPeachGlow = Color(0xFFFFE8D9)
val appColorLilacGlow = Color(0xFFEDE5FF)
val appColorCreamGlow = Color(0xFFFFF8E6)
val appColorStatusAvailable = Color(0xFF34C759)
val appColorStatusBusy = Color(0xFFFF9500)
val appColorStatusAway = Color(0xFFFFC400)
val appColorStatusSleeping = Color(0xFF8D88A2)
val appColorSoftGreyText = Color(0xFF6C677C)
val appColorUnselectedTab = Color(0xFF8F8AA0)
/**
 * The alpha byte 0x33 makes this pink mostly transparent, which suits a shadow tint.
 * `appColorTape` below uses 0x99, so it is semi-transparent too.
 */
val appColorCardShadowPink = Color(0x33FF6172)
val appColorTape = Color(0x99FFE6A0)
/**
 * The self bubble reuses the `primarySoft` value, while the other bubble and its border match
 * `surface` and `borderSubtle`.
 */
val appColorBubbleSelf = Color(0xFFECE7FF)
val appColorBubbleSelfBorder = Color(0xFFD8CEFF)
val appColorBubbleOther = Color(0xFFFFFFFF)
val appColorBubbleOtherBorder = Color(0xFFEFEBF8)
val appColorUnreadBadge = Color(0xFFFF4D5E)

/**
 * These aliases hold the same `Color` values as the `appColor*` tokens and feed MoodlyTheme's
 * default schemes. The gradient start is the only color here without an `appColor*` twin, and the
 * gradient end is the accent.
 */
val moodlyPrimary = appColorPrimary
val moodlyPrimaryGradientStart = Color(0xFF8B6CFF)
val moodlyPrimaryGradientEnd = appColorAccent
val moodlyBackground = appColorBackground
val moodlyTextPrimary = appColorTextPrimary
val moodlySurface = appColorSurface

data class AppTypography(
    val display: TextStyle,
    val title: TextStyle,
    val navigationTitle: TextStyle,
    val body: TextStyle,
    val bodyStrong: TextStyle,
    val caption: TextStyle,
    val label: TextStyle,
)

/**
 * Sizes run from 12.sp for captions up to 28.sp for display. Body and bodyStrong share 15.sp and
 * differ only in weight.
 */
val appTypographyDisplay = TextStyle(fontSize = 28.sp, fontWeight = FontWeight.Bold)
val appTypographyTitle = TextStyle(fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
val appTypographyNavigationTitle = TextStyle(fontSize = 17.sp, fontWeight = FontWeight.Medium)
val appTypographyBody = TextStyle(fontSize = 15.sp)
val appTypographyBodyStrong = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
val appTypographyCaption = TextStyle(fontSize = 12.sp)
val appTypographyLabel = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.Medium)

/**
 * Only five Material slots are set; the others keep Material 3's defaults. bodyLarge and
 * bodyMedium both get the same 15.sp body style. The display, navigation title and bodyStrong
 * tokens have no Material slot here.
 */
val moodlyTypography = Typography(
    titleLarge = appTypographyTitle,
    bodyLarge = appTypographyBody,
    bodyMedium = appTypographyBody,
    bodySmall = appTypographyCaption,
    labelLarge = appTypographyLabel,
)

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

/**
 * Several names share a size: `sm` and `element` are 8.dp, `md`, `pageTopContent` and
 * `componentPadding` are 12.dp, and `lg` and `pageHorizontal` are 16.dp. The object's properties
 * match `AppSpacingValues` field for field, but the object is not an instance of that class.
 */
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

data class AppRadiusValues(val sm: Dp, val md: Dp, val lg: Dp, val xl: Dp, val organic: Dp)

/**
 * Corner radii grow from 8.dp to 24.dp in the sm–xl scale, with `organic` at 28.dp as the largest.
 */
object AppRadius {
    val sm = 8.dp
    val md = 12.dp
    val lg = 16.dp
    val xl = 24.dp
    val organic = 28.dp
}
