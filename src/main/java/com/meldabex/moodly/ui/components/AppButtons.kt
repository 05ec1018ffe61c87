/*
 * Thin wrappers over Material 3 buttons that give the screens one back button and a pair of dialog
 * buttons, a filled primary one and an outlined secondary one. Each wrapper passes its click
 * handler and modifier straight through and only supplies the label text.
 */
package com.meldabex.moodly.ui.components

import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.meldabex.moodly.ui.theme.AppTheme

/** 页面左上角的返回按钮。 */
@Composable
fun AppBackButton(onBack: () -> Unit, modifier: Modifier = Modifier, tint: Color = AppTheme.colors.textPrimary) {
    // The tint colours only the label text; the TextButton keeps its own default colours and
    // ripple.
    TextButton(onClick = onBack, modifier = modifier) { Text("返回", color = tint) }
}

/** 对话框里的次要按钮。 */
@Composable
fun FigmaDialogOutlineButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) {
    OutlinedButton(onClick = onClick, modifier = modifier, enabled = enabled) { Text(text) }
}

/** 对话框里的主按钮；loading 时不可点击。 */
@Composable
fun FigmaDialogPrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
) {
    // Loading is folded into enabled, so the button cannot be clicked while a request runs even
    // when the caller passes enabled = true.
    Button(onClick = onClick, modifier = modifier, enabled = enabled && !loading) { Text(text) }
}
