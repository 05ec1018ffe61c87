/*
 * Renders the "移除" label inside a card button row, fading the text to 35% alpha while a submission
 * is in progress and to 62% otherwise.
 */
package com.meldabex.moodly.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal class FeedbackScreenshotCardTextButtonContent(
    private val isSubmitting: Boolean,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Text(
            text = "移除",
            color = FigmaProfileTextPrimary.copy(alpha = if (isSubmitting) 0.35f else 0.62f),
            fontSize = 13.sp,
        )
    }
}
