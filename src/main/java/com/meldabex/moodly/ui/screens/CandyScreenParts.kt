package com.meldabex.moodly.ui.screens

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.meldabex.moodly.ui.candy.PayMethod
import com.meldabex.moodly.ui.components.AppBackButton
import com.meldabex.moodly.ui.theme.AppTheme

/** A candy or membership page: a top bar with "返回" and the title, then scrolling content. */
@Composable
internal fun CandyPage(
    title: String,
    onBack: () -> Unit,
    content: @Composable ColumnScope.() -> Unit
) {
    Column(
        Modifier
            .fillMaxSize()
            .background(AppTheme.colors.background)
            .statusBarsPadding()
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            AppBackButton(onBack = onBack)
            Text(
                text = title,
                modifier = Modifier.weight(1f),
                style = AppTheme.typography.navigationTitle,
                color = AppTheme.colors.textPrimary,
                textAlign = TextAlign.Center
            )
            Spacer(Modifier.width(48.dp))
        }
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = AppTheme.spacing.pageHorizontal, vertical = AppTheme.spacing.pageTopContent),
            verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.md),
            content = content
        )
    }
}

/** A rounded card, clickable when [onClick] is given; [selected] draws a primary-coloured border. */
@Composable
internal fun CandyCard(
    selected: Boolean = false,
    onClick: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit
) {
    val shape = RoundedCornerShape(AppTheme.radius.md)
    val modifier = Modifier
        .fillMaxWidth()
        .border(1.dp, if (selected) AppTheme.colors.primary else AppTheme.colors.borderSoft, shape)
    val inner: @Composable () -> Unit = {
        Column(
            Modifier.padding(AppTheme.spacing.componentPadding),
            verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.xs),
            content = content
        )
    }
    if (onClick != null) {
        Surface(onClick = onClick, modifier = modifier, shape = shape, color = AppTheme.colors.surface, content = inner)
    } else {
        Surface(modifier = modifier, shape = shape, color = AppTheme.colors.surface, content = inner)
    }
}

/** A label with a large value under it, e.g. the candy balance. */
@Composable
internal fun CandyBalanceBlock(label: String, value: String) {
    CandyCard {
        Text(label, style = AppTheme.typography.caption, color = AppTheme.colors.textSecondary)
        Text(value, style = AppTheme.typography.display, color = AppTheme.colors.coinDeep)
    }
}

/** The last result or error of the page, as plain text. */
@Composable
internal fun CandyMessage(message: String?) {
    if (message.isNullOrBlank()) return
    Text(
        text = message,
        modifier = Modifier.fillMaxWidth(),
        style = AppTheme.typography.bodyStrong,
        color = AppTheme.colors.accentCoral,
        textAlign = TextAlign.Center
    )
}

@Composable
internal fun CandyPrimaryButton(
    text: String,
    onClick: () -> Unit,
    enabled: Boolean = true
) {
    Button(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(AppTheme.radius.xl)
    ) {
        Text(text, style = AppTheme.typography.bodyStrong)
    }
}

/** The payment methods offered (WeChat Pay only where the brand enables it). */
@Composable
internal fun CandyPayMethodSelector(selected: PayMethod, onSelect: (PayMethod) -> Unit) {
    Text("支付方式", style = AppTheme.typography.bodyStrong, color = AppTheme.colors.textPrimary)
    Row(horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.lg)) {
        PayMethod.available().forEach { method ->
            Row(
                Modifier.selectable(
                    selected = method == selected,
                    role = Role.RadioButton,
                    onClick = { onSelect(method) }
                ),
                verticalAlignment = Alignment.CenterVertically
            ) {
                RadioButton(selected = method == selected, onClick = null)
                Text(method.label, style = AppTheme.typography.body, color = AppTheme.colors.textPrimary)
            }
        }
    }
}

/** A coloured circle with the first letter of [name], standing for an avatar. */
@Composable
internal fun CandyLetterAvatar(name: String, color: Color, modifier: Modifier = Modifier) {
    Surface(modifier = modifier, shape = RoundedCornerShape(50), color = color) {
        Text(
            text = name.take(1).ifEmpty { "?" },
            modifier = Modifier.padding(18.dp),
            style = AppTheme.typography.title,
            color = AppTheme.colors.textInverse,
            textAlign = TextAlign.Center
        )
    }
}

/** Cents as yuan, e.g. 600 → "¥6.00". */
internal fun formatYuan(cents: Int): String = "¥%d.%02d".format(cents / 100, cents % 100)

/** The activity hosting [this] context, for the rewarded-ad service. */
internal tailrec fun Context.candyHostActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.candyHostActivity()
    else -> null
}
