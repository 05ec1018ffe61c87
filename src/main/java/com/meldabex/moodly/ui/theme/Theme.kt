/*
 * Builds a Material color scheme from fixed light and dark base schemes, with the brand fields
 * taken from BrandConfig.presentation, and wraps content in MaterialTheme with moodlyTypography.
 * Dark mode picks which scheme is used, and when dynamic color is requested on Android 12 or
 * later, the system's dynamic colors replace it.
 */
package com.meldabex.moodly.ui.theme

import android.os.Build

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

import com.meldabex.moodly.config.BrandConfig

/**
 * Moodly 的默认浅色与深色配色方案。
 */
private val MoodlyLightColorScheme = lightColorScheme(
    primary = moodlyPrimary,
    onPrimary = Color.White,
    secondary = moodlyPrimaryGradientStart,
    tertiary = moodlyPrimaryGradientEnd,
    background = moodlyBackground,
    onBackground = moodlyTextPrimary,
    surface = moodlySurface,
    onSurface = moodlyTextPrimary,
)

/**
 * Dark base scheme with fixed background and surface colors; the brand overrides below leave them
 * untouched.
 */
private val MoodlyDarkColorScheme = darkColorScheme(
    primary = moodlyPrimaryGradientStart,
    onPrimary = Color.White,
    secondary = moodlyPrimaryGradientEnd,
    tertiary = moodlyPrimary,
    background = Color(0xFF1B172C),
    onBackground = Color(0xFFF2F2FB),
    surface = Color(0xFF211B3D),
    onSurface = Color(0xFFF2F2FB),
)

/**
 * 主题入口。
 * [dynamicColor] 为 Android 12+ 支持的动态取色；默认关闭，使用 BrandConfig 的品牌配色。
 * 开启后品牌配色会被系统动态配色覆盖。
 */
@Composable
fun MoodlyTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    dynamicColor: Boolean = false,
    content: @Composable () -> Unit,
) {
    val presentation = BrandConfig.presentation
    val brandLightColorScheme = MoodlyLightColorScheme.copy(
        primary = Color(presentation.primaryArgb),
        secondary = Color(presentation.accentArgb),
        tertiary = Color(presentation.accentArgb),
        background = Color(presentation.launchBackgroundArgb),
    )
    // Unlike the light copy, the dark copy keeps its own background instead of the launch
    // background.
    val brandDarkColorScheme = MoodlyDarkColorScheme.copy(
        primary = Color(presentation.primaryArgb),
        secondary = Color(presentation.accentArgb),
        tertiary = Color(presentation.accentArgb),
    )
    val colorScheme = when {
        // Dynamic color needs both the flag and SDK 31 (Android 12) or newer; on older devices a
        // true flag falls through to the brand schemes.
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            val context = LocalContext.current
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        }
        !darkTheme -> brandLightColorScheme
        else -> brandDarkColorScheme
    }

    // Only colorScheme and typography are set, so shapes come from MaterialTheme's defaults.
    MaterialTheme(
        colorScheme = colorScheme,
        typography = moodlyTypography,
        content = content,
    )
}
