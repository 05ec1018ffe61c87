/*
 * Exposes the current theme colors, typography, spacing and radius by reading the four composition
 * locals, so each getter works only inside a composable.
 */
package com.meldabex.moodly.ui.theme

import androidx.compose.runtime.Composable

object AppTheme {
    val colors: AppColors
        @Composable
        get() = LocalAppColors.current

    val typography: AppTypography
        @Composable
        get() = LocalAppTypography.current

    val spacing: AppSpacingValues
        @Composable
        get() = LocalAppSpacing.current

    val radius: AppRadiusValues
        @Composable
        get() = LocalAppRadius.current
}
