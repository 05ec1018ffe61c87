/*
 * Lays out a cancel button and a confirm button in a row, each taking an equal share of its width.
 * While a bind request is loading, the confirm label is blanked so that only its loading state
 * shows.
 */
package com.meldabex.moodly.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.meldabex.moodly.ui.components.FigmaDialogOutlineButton
import com.meldabex.moodly.ui.components.FigmaDialogPrimaryButton

@Composable
internal fun RowScope.PhoneBindingButtons(
    isLoading: Boolean,
    onDismiss: () -> Unit,
    phone: String,
    code: String,
    onConfirm: () -> Unit
) {
    // Cancel is turned off while a bind request is loading, so this button cannot dismiss the
    // dialog mid-request.
    FigmaDialogOutlineButton(
        text = "取消",
        onClick = onDismiss,
        modifier = Modifier.weight(1f),
        enabled = !isLoading
    )
    FigmaDialogPrimaryButton(
        text = if (isLoading) "" else "确认绑定",
        onClick = onConfirm,
        modifier = Modifier.weight(1f),
        // Enabled only for an 11-digit phone number and a 6-digit code
        enabled = phone.length == 11 && code.length == 6,
        loading = isLoading
    )
}
