package com.meldabex.moodly.ui.screens

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.meldabex.moodly.config.BrandConfig
import com.meldabex.moodly.ui.auth.SplashViewModel
import com.meldabex.moodly.ui.theme.AppTheme

/**
 * Fetches and applies the startup strategy, shows the cold-splash ad, then finishes with whether a
 * stored session exists.
 */
@Composable
fun SplashScreen(
    onFinished: (Boolean) -> Unit,
    onOpenLegal: (String, String) -> Unit,
    viewModel: SplashViewModel = hiltViewModel()
) {
    val activity = LocalContext.current as? Activity
    LaunchedEffect(viewModel) {
        onFinished(viewModel.start(activity))
    }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(AppTheme.colors.background)
    ) {
        Column(
            modifier = Modifier.align(Alignment.Center),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(BrandConfig.appName, style = AppTheme.typography.display, color = AppTheme.colors.textPrimary)
            Spacer(Modifier.height(24.dp))
            CircularProgressIndicator(modifier = Modifier.size(28.dp), color = AppTheme.colors.primary, strokeWidth = 2.dp)
        }
        Row(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .padding(bottom = 16.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            TextButton(onClick = { onOpenLegal("用户协议", USER_AGREEMENT_URL) }) {
                Text("用户协议", style = AppTheme.typography.caption, color = AppTheme.colors.textSecondary)
            }
            Text("·", style = AppTheme.typography.caption, color = AppTheme.colors.textMuted)
            TextButton(onClick = { onOpenLegal("隐私协议", PRIVACY_POLICY_URL) }) {
                Text("隐私协议", style = AppTheme.typography.caption, color = AppTheme.colors.textSecondary)
            }
        }
    }
}
