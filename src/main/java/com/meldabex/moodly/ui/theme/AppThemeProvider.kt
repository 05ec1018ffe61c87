/*
 * Sets up the four theme composition locals and a composable entry point that applies brand colors
 * before providing them. Each local's default is built from top-level constants and is used when
 * no provider sits above the reader. AppTheme reads the current colors, swaps in values from
 * BrandConfig.presentation, and runs content inside MoodlyTheme with all four locals provided. As
 * a result, AppTheme getters inside content see the branded palette.
 */
package com.meldabex.moodly.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

import com.meldabex.moodly.config.BrandConfig

/**
 * 主题 DNA 的本地值：颜色、排版、间距和圆角。
 */
internal val LocalAppColors = staticCompositionLocalOf {
    // Default palette; shadow has no constant of its own but is borderSoft at half alpha, so
    // changing borderSoft also changes shadow.
    AppColors(
        background = appColorBackground,
        surface = appColorSurface,
        primary = appColorPrimary,
        primarySoft = appColorPrimarySoft,
        accent = appColorAccent,
        accentSoft = appColorAccentSoft,
        accentCoral = appColorAccentCoral,
        textPrimary = appColorTextPrimary,
        textSecondary = appColorTextSecondary,
        textInverse = appColorTextInverse,
        textMuted = appColorTextMuted,
        borderSoft = appColorBorderSoft,
        borderSubtle = appColorBorderSubtle,
        shadow = appColorBorderSoft.copy(alpha = 0.5f),
        success = appColorSuccess,
        error = appColorError,
        errorSoft = appColorErrorSoft,
        warning = appColorWarning,
        info = appColorInfo,
        paperBackground = appColorPaperBackground,
        softGreyBackground = appColorSoftGreyBackground,
        softPeachBackground = appColorSoftPeachBackground,
        sunsetFade = appColorSunsetFade,
        sunsetDeepBlue = appColorSunsetDeepBlue,
        sunsetDuskBlue = appColorSunsetDuskBlue,
        sunsetDuskPink = appColorSunsetDuskPink,
        sunsetOrange = appColorSunsetOrange,
        sunsetSun = appColorSunsetSun,
        nightBlack = appColorNightBlack,
        nightBlueDeep = appColorNightBlueDeep,
        nightBluePurple = appColorNightBluePurple,
        coinGold = appColorCoinGold,
        coinLight = appColorCoinLight,
        coinGlow = appColorCoinGlow,
        coinDeep = appColorCoinDeep,
        blush = appColorBlush,
        blushGlow = appColorBlushGlow,
        peachGlow = appColorPeachGlow,
        lilacGlow = appColorLilacGlow,
        creamGlow = appColorCreamGlow,
        statusAvailable = appColorStatusAvailable,
        statusBusy = appColorStatusBusy,
        statusAway = appColorStatusAway,
        statusSleeping = appColorStatusSleeping,
        softGreyText = appColorSoftGreyText,
        unselectedTab = appColorUnselectedTab,
        cardShadowPink = appColorCardShadowPink,
        tape = appColorTape,
        bubbleSelf = appColorBubbleSelf,
        bubbleSelfBorder = appColorBubbleSelfBorder,
        bubbleOther = appColorBubbleOther,
        bubbleOtherBorder = appColorBubbleOtherBorder,
        unreadBadge = appColorUnreadBadge,
    )
}

/**
 * Typography, spacing and radius defaults are assembled the same way, and AppTheme passes them
 * through unchanged.
 */
internal val LocalAppTypography = staticCompositionLocalOf {
    AppTypography(
        display = appTypographyDisplay,
        title = appTypographyTitle,
        navigationTitle = appTypographyNavigationTitle,
        body = appTypographyBody,
        bodyStrong = appTypographyBodyStrong,
        caption = appTypographyCaption,
        label = appTypographyLabel,
    )
}

internal val LocalAppSpacing = staticCompositionLocalOf {
    AppSpacingValues(
        pageHorizontal = AppSpacing.pageHorizontal,
        pageTopContent = AppSpacing.pageTopContent,
        componentPadding = AppSpacing.componentPadding,
        element = AppSpacing.element,
        xs = AppSpacing.xs,
        sm = AppSpacing.sm,
        md = AppSpacing.md,
        lg = AppSpacing.lg,
        xl = AppSpacing.xl,
        xxl = AppSpacing.xxl,
    )
}

internal val LocalAppRadius = staticCompositionLocalOf {
    AppRadiusValues(
        sm = AppRadius.sm,
        md = AppRadius.md,
        lg = AppRadius.lg,
        xl = AppRadius.xl,
        organic = AppRadius.organic,
    )
}

/**
 * 应用范围内的 Moodly 主题入口点。
 */
@Composable
fun AppTheme(
    content: @Composable () -> Unit,
) {
    // Each presentation value is an ARGB Int given to Color(Int), whose top byte is alpha, so a
    // zero alpha byte gives a fully transparent color. Only background, primary and accent come
    // from the brand: primary also fills sunsetOrange and statusBusy, and accent also fills
    // sunsetDuskPink. Every other field keeps its value from the enclosing or default palette.
    val presentation = BrandConfig.presentation
    // 用品牌配置覆盖背景、主色与强调色
    val brandColors = LocalAppColors.current.copy(
        background = Color(presentation.launchBackgroundArgb),
        primary = Color(presentation.primaryArgb),
        accent = Color(presentation.accentArgb),
        sunsetDuskPink = Color(presentation.accentArgb),
        sunsetOrange = Color(presentation.primaryArgb),
        statusBusy = Color(presentation.primaryArgb),
    )

    // MoodlyTheme builds its Material scheme from the same BrandConfig values, but in dark mode
    // its background stays fixed while AppTheme's background is still the launch color.
    MoodlyTheme {
        // Because these locals are static, providing a new colors value recomposes all of content
        // rather than only its readers.
        CompositionLocalProvider(
            LocalAppColors provides brandColors,
            LocalAppTypography provides LocalAppTypography.current,
            LocalAppSpacing provides LocalAppSpacing.current,
            LocalAppRadius provides LocalAppRadius.current,
            content = content,
        )
    }
}
