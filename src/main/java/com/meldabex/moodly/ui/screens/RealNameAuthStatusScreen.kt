package com.meldabex.moodly.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.meldabex.moodly.ui.auth.AuthViewModel
import com.meldabex.moodly.ui.components.FigmaDialogOutlineButton
import com.meldabex.moodly.ui.components.FigmaDialogPrimaryButton
import com.meldabex.moodly.ui.theme.AppTheme

/** Whether the signed-in user is verified, with the masked name and ID number when so. */
@Composable
fun RealNameAuthStatusScreen(
    onGoHome: () -> Unit,
    onStartRealNameAuth: () -> Unit,
    authViewModel: AuthViewModel
) {
    val user by authViewModel.currentUser.collectAsState()
    var loading by remember { mutableStateOf(true) }
    LaunchedEffect(authViewModel) {
        authViewModel.refreshCurrentUser(true)
        loading = false
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(AppTheme.colors.background)
            .statusBarsPadding()
            .padding(horizontal = 24.dp)
    ) {
        Spacer(Modifier.height(32.dp))
        Text("实名认证", style = AppTheme.typography.title, color = AppTheme.colors.textPrimary)
        Spacer(Modifier.height(24.dp))
        val current = user
        when {
            current == null && loading -> CircularProgressIndicator(
                modifier = Modifier.size(28.dp),
                color = AppTheme.colors.primary,
                strokeWidth = 2.dp
            )
            current?.realNameVerified == true -> {
                Text("已实名认证", style = AppTheme.typography.bodyStrong, color = AppTheme.colors.success)
                Spacer(Modifier.height(12.dp))
                Text("姓名：${current.realNameMasked.orEmpty()}", style = AppTheme.typography.body, color = AppTheme.colors.textPrimary)
                Spacer(Modifier.height(8.dp))
                Text("身份证号：${current.idNumberMasked.orEmpty()}", style = AppTheme.typography.body, color = AppTheme.colors.textPrimary)
            }
            else -> {
                Text("未实名认证", style = AppTheme.typography.bodyStrong, color = AppTheme.colors.textPrimary)
                Spacer(Modifier.height(8.dp))
                Text("完成实名认证后即可正常使用全部功能", style = AppTheme.typography.caption, color = AppTheme.colors.textSecondary)
                Spacer(Modifier.height(24.dp))
                FigmaDialogPrimaryButton(text = "去认证", onClick = onStartRealNameAuth, modifier = Modifier.fillMaxWidth())
            }
        }
        Spacer(Modifier.height(12.dp))
        FigmaDialogOutlineButton(text = "返回首页", onClick = onGoHome, modifier = Modifier.fillMaxWidth())
    }
}
