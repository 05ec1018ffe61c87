/*
 * Shows a padded, cancellable preview of the quoted message above the input, and shows nothing
 * when no quote is set.
 */
package com.meldabex.moodly.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun AnimatedVisibilityScope.BottomInputQuotedPreview(
    quotedMessage: QuotedMessage?,
    onCancelQuote: () -> Unit
) {
    // A null quote makes the whole block emit no UI, so clearing the state removes the preview.
    quotedMessage?.let { quotedMessagePayload ->
        QuotedMessagePreview(
            quotedMessage = quotedMessagePayload,
            onCancel = onCancelQuote,
            modifier = Modifier.padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 0.dp)
        )
    }
}
