package com.meldabex.moodly.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.meldabex.moodly.config.AppFeatureFlags
import com.meldabex.moodly.config.BrandConfig
import com.meldabex.moodly.ui.auth.AuthEvent
import com.meldabex.moodly.ui.auth.AuthViewModel
import com.meldabex.moodly.ui.components.FigmaDialogOutlineButton
import com.meldabex.moodly.ui.components.FigmaDialogPrimaryButton
import com.meldabex.moodly.ui.theme.AppTheme

/**
 * The log-in entries the startup strategy turns on: phone (leads to the SMS code screen) and
 * WeChat (a stand-in: WeChat sign-in cannot run here, so it only says so).
 */
@Composable
fun LoginScreen(
    onLoginSuccess: () -> Unit,
    onUserAgreement: () -> Unit,
    onPrivacyPolicy: () -> Unit,
    authViewModel: AuthViewModel,
    onPhoneLogin: () -> Unit
) {
    val phoneEntry by AppFeatureFlags.phoneLoginEntryEnabled.collectAsState()
    val weChatEntry by AppFeatureFlags.weChatLoginEntryEnabled.collectAsState()
    val phoneLoginEnabled = AppFeatureFlags.isPhoneLoginEnabled(phoneEntry)
    val weChatLoginEnabled = AppFeatureFlags.isWeChatLoginEnabled(weChatEntry)
    var message by remember { mutableStateOf<String?>(null) }

    LaunchedEffect(authViewModel) {
        authViewModel.events.collect { event ->
            if (event is AuthEvent.LoginSuccess) onLoginSuccess()
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(AppTheme.colors.background)
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(horizontal = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(Modifier.weight(1f))
        Text(BrandConfig.appName, style = AppTheme.typography.display, color = AppTheme.colors.textPrimary)
        Spacer(Modifier.height(8.dp))
        Text("欢迎来到${BrandConfig.appName}", style = AppTheme.typography.body, color = AppTheme.colors.textSecondary)
        Spacer(Modifier.weight(1f))
        if (phoneLoginEnabled) {
            FigmaDialogPrimaryButton(
                text = "手机号登录",
                onClick = {
                    message = null
                    authViewModel.startPhoneLogin()
                    onPhoneLogin()
                },
                modifier = Modifier.fillMaxWidth()
            )
            Spacer(Modifier.height(12.dp))
        }
        if (weChatLoginEnabled) {
            FigmaDialogOutlineButton(
                text = "微信登录",
                onClick = { message = "当前环境无法使用微信登录，请使用其他方式登录" },
                modifier = Modifier.fillMaxWidth()
            )
            Spacer(Modifier.height(12.dp))
        }
        if (!phoneLoginEnabled && !weChatLoginEnabled) {
            Text("暂无可用的登录方式，请稍后再试", style = AppTheme.typography.body, color = AppTheme.colors.textSecondary)
            Spacer(Modifier.height(12.dp))
        }
        message?.let {
            Text(it, style = AppTheme.typography.caption, color = AppTheme.colors.error, textAlign = TextAlign.Center)
            Spacer(Modifier.height(12.dp))
        }
        Row(
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.padding(bottom = 16.dp)
        ) {
            Text("登录即表示同意", style = AppTheme.typography.caption, color = AppTheme.colors.textMuted)
            TextButton(onClick = onUserAgreement) {
                Text("《用户协议》", style = AppTheme.typography.caption, color = AppTheme.colors.primary)
            }
            Text("和", style = AppTheme.typography.caption, color = AppTheme.colors.textMuted)
            TextButton(onClick = onPrivacyPolicy) {
                Text("《隐私协议》", style = AppTheme.typography.caption, color = AppTheme.colors.primary)
            }
        }
    }
}
