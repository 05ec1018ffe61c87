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
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.meldabex.moodly.config.AppFeatureFlags
import com.meldabex.moodly.ui.auth.AuthViewModel
import com.meldabex.moodly.ui.components.AppBackButton
import com.meldabex.moodly.ui.components.FigmaDialogPrimaryButton
import com.meldabex.moodly.ui.theme.AppTheme
import kotlinx.coroutines.launch

/**
 * Real name and ID number. In forced mode it shows the server's wording and cannot be left
 * (Back does nothing) until the server accepts the submission.
 */
@Composable
fun RealNameAuthFormScreen(
    forced: Boolean,
    onBack: () -> Unit,
    onVerified: () -> Unit,
    authViewModel: AuthViewModel
) {
    val state by authViewModel.uiState.collectAsState()
    val config by AppFeatureFlags.forceRealNameAuthConfig.collectAsState()
    val scope = rememberCoroutineScope()
    var name by rememberSaveable { mutableStateOf("") }
    var idNumber by rememberSaveable { mutableStateOf("") }

    LaunchedEffect(authViewModel) { authViewModel.clearError() }
    BackHandler(enabled = forced) { }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(AppTheme.colors.background)
            .statusBarsPadding()
            .padding(horizontal = 24.dp)
    ) {
        if (!forced) {
            AppBackButton(onBack = onBack, modifier = Modifier.padding(vertical = 8.dp))
        }
        Spacer(Modifier.height(24.dp))
        Text(
            if (forced) config.effectiveTitle else "实名认证",
            style = AppTheme.typography.title,
            color = AppTheme.colors.textPrimary
        )
        Spacer(Modifier.height(8.dp))
        Text(
            if (forced) config.effectiveDesc else "请填写本人的真实姓名和身份证号。认证信息仅用于身份核验，我们将依法保护你的个人信息安全。",
            style = AppTheme.typography.caption,
            color = AppTheme.colors.textSecondary
        )
        Spacer(Modifier.height(24.dp))
        OutlinedTextField(
            value = name,
            onValueChange = { name = it },
            label = { Text("真实姓名") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        Spacer(Modifier.height(12.dp))
        OutlinedTextField(
            value = idNumber,
            onValueChange = { value -> idNumber = value.filter { it.isDigit() || it == 'X' || it == 'x' }.uppercase().take(18) },
            label = { Text("身份证号") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        AuthErrorText(state.errorMessage)
        Spacer(Modifier.height(24.dp))
        FigmaDialogPrimaryButton(
            text = if (forced) config.effectiveButton else "提交认证",
            onClick = {
                scope.launch {
                    if (authViewModel.submitRealName(name, idNumber) != null) onVerified()
                }
            },
            loading = state.isLoading,
            modifier = Modifier.fillMaxWidth()
        )
    }
}
