package com.meldabex.moodly.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.meldabex.moodly.ui.theme.AppTheme

private val DialogButtonShape = RoundedCornerShape(999.dp)
private val DialogButtonHeight = 44.dp

/**
 * 对话框里的次要按钮：描边胶囊。
 */
@Composable
fun FigmaDialogOutlineButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    val colors = AppTheme.colors
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.height(DialogButtonHeight),
        enabled = enabled,
        shape = DialogButtonShape,
        border = BorderStroke(1.dp, if (enabled) colors.borderSoft else colors.borderSubtle),
        colors = ButtonDefaults.outlinedButtonColors(
            contentColor = colors.textPrimary,
            disabledContentColor = colors.textMuted,
        ),
        contentPadding = PaddingValues(horizontal = 12.dp),
    ) {
        Text(text, style = AppTheme.typography.bodyStrong)
    }
}

/**
 * 对话框里的主按钮：主色胶囊。loading 时显示进度圈且不可点击。
 */
@Composable
fun FigmaDialogPrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
) {
    val colors = AppTheme.colors
    Button(
        onClick = onClick,
        modifier = modifier.height(DialogButtonHeight),
        enabled = enabled && !loading,
        shape = DialogButtonShape,
        colors = ButtonDefaults.buttonColors(
            containerColor = colors.primary,
            contentColor = colors.textInverse,
            disabledContainerColor = colors.primarySoft,
            disabledContentColor = colors.textMuted,
        ),
        contentPadding = PaddingValues(horizontal = 12.dp),
    ) {
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = LocalContentColor.current,
                strokeWidth = 2.dp,
            )
        }
        if (text.isNotEmpty()) {
            Text(text, style = AppTheme.typography.bodyStrong)
        }
    }
}
