package com.meldabex.moodly.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.meldabex.moodly.config.BrandConfig
import com.meldabex.moodly.ui.theme.AppTheme

/** The version the app reports everywhere (startup strategy, voice calls). */
private const val APP_VERSION_NAME = "1.0.1"

@Composable
fun AboutUsScreen(
    onBack: () -> Unit,
    onOpenPrivacy: () -> Unit,
    onOpenUserAgreement: () -> Unit,
) {
    Column(
        Modifier
            .fillMaxSize()
            .background(AppTheme.colors.background)
    ) {
        ProfileTopBar(title = "关于我们", onBack = onBack)
        Column(
            Modifier
                .padding(horizontal = AppTheme.spacing.pageHorizontal)
                .padding(top = 32.dp),
        ) {
            ProfileAvatar(name = BrandConfig.appName, size = 72.dp)
            Spacer(Modifier.height(12.dp))
            Text(BrandConfig.appName, color = AppTheme.colors.textPrimary, style = AppTheme.typography.display)
            Text("版本 $APP_VERSION_NAME", color = AppTheme.colors.textSecondary, style = AppTheme.typography.body)
            Spacer(Modifier.height(24.dp))
            ProfileEntryRow("用户协议", onClick = onOpenUserAgreement)
            ProfileEntryRow("隐私政策", onClick = onOpenPrivacy)
        }
    }
}
