package com.meldabex.moodly.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.viewModelScope
import com.meldabex.moodly.config.AppFeatureFlags
import com.meldabex.moodly.ui.auth.AuthViewModel
import com.meldabex.moodly.ui.auth.StartupStrategyRefreshViewModel
import com.meldabex.moodly.ui.auth.VerificationStep
import com.meldabex.moodly.ui.components.AppBackButton
import com.meldabex.moodly.ui.components.FigmaDialogPrimaryButton
import com.meldabex.moodly.ui.theme.AppTheme
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch

/**
 * SMS log-in. The step follows the AuthViewModel: the phone number (a sent code moves on through
 * onVerificationReady), then the 6-digit code. After signing in, the strategy is fetched again for
 * the signed-in user; forced real-name auth of an unverified user opens the form, else Home.
 */
@Composable
fun VerificationScreen(
    onBackToLogin: () -> Unit,
    onVerificationReady: () -> Unit,
    onHome: () -> Unit,
    authViewModel: AuthViewModel,
    onRealNameAuthRequired: () -> Unit,
    strategyViewModel: StartupStrategyRefreshViewModel = hiltViewModel()
) {
    val state by authViewModel.uiState.collectAsState()
    val scope = rememberCoroutineScope()
    var phone by rememberSaveable { mutableStateOf(state.phone) }
    var code by rememberSaveable { mutableStateOf("") }
    var signingIn by remember { mutableStateOf(false) }
    val backToLogin = {
        authViewModel.startPhoneLogin()
        onBackToLogin()
    }
    BackHandler(onBack = backToLogin)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(AppTheme.colors.background)
            .statusBarsPadding()
            .padding(horizontal = 24.dp)
    ) {
        AppBackButton(onBack = backToLogin, modifier = Modifier.padding(vertical = 8.dp))
        Spacer(Modifier.height(24.dp))
        when (state.step) {
            VerificationStep.Phone -> {
                Text("手机号登录", style = AppTheme.typography.title, color = AppTheme.colors.textPrimary)
                Spacer(Modifier.height(8.dp))
                Text("未注册的手机号验证后将自动创建账号", style = AppTheme.typography.caption, color = AppTheme.colors.textSecondary)
                Spacer(Modifier.height(24.dp))
                OutlinedTextField(
                    value = phone,
                    onValueChange = { value -> phone = value.filter { it.isDigit() }.take(11) },
                    label = { Text("手机号") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    modifier = Modifier.fillMaxWidth()
                )
                AuthErrorText(state.errorMessage)
                Spacer(Modifier.height(24.dp))
                FigmaDialogPrimaryButton(
                    text = "获取验证码",
                    onClick = {
                        scope.launch {
                            if (authViewModel.sendSmsCode(phone)) onVerificationReady()
                        }
                    },
                    loading = state.isLoading,
                    modifier = Modifier.fillMaxWidth()
                )
            }
            VerificationStep.Code -> {
                Text("输入验证码", style = AppTheme.typography.title, color = AppTheme.colors.textPrimary)
                Spacer(Modifier.height(8.dp))
                Text(
                    "验证码已发送至 ${state.phone.take(3)}****${state.phone.takeLast(4)}",
                    style = AppTheme.typography.caption,
                    color = AppTheme.colors.textSecondary
                )
                Spacer(Modifier.height(24.dp))
                OutlinedTextField(
                    value = code,
                    onValueChange = { value -> code = value.filter { it.isDigit() }.take(6) },
                    label = { Text("验证码") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    modifier = Modifier.fillMaxWidth()
                )
                AuthErrorText(state.errorMessage)
                Spacer(Modifier.height(24.dp))
                FigmaDialogPrimaryButton(
                    text = "登录",
                    onClick = {
                        scope.launch {
                            val user = authViewModel.loginWithCode(code) ?: return@launch
                            signingIn = true
                            strategyViewModel.refreshForAuthenticatedUser()
                            // refreshForAuthenticatedUser gives no result back: wait for its request,
                            // which runs in that view model's scope, before reading the flags.
                            strategyViewModel.viewModelScope.coroutineContext.job.children.toList().joinAll()
                            if (AppFeatureFlags.forceRealNameAuthConfig.value.enabled && !user.realNameVerified) {
                                onRealNameAuthRequired()
                            } else {
                                onHome()
                            }
                        }
                    },
                    loading = state.isLoading || signingIn,
                    modifier = Modifier.fillMaxWidth()
                )
                Spacer(Modifier.height(8.dp))
                TextButton(
                    onClick = {
                        code = ""
                        scope.launch { authViewModel.sendSmsCode(state.phone) }
                    },
                    enabled = !state.isLoading && !signingIn
                ) {
                    Text("重新发送验证码", style = AppTheme.typography.label, color = AppTheme.colors.primary)
                }
            }
        }
    }
}

@Composable
internal fun AuthErrorText(message: String?) {
    if (message != null) {
        Spacer(Modifier.height(8.dp))
        Text(message, style = AppTheme.typography.caption, color = AppTheme.colors.error)
    }
}
