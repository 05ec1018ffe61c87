package com.meldabex.moodly.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.meldabex.moodly.ui.auth.AuthViewModel
import com.meldabex.moodly.ui.components.FigmaDialogPrimaryButton
import com.meldabex.moodly.ui.membership.isVipEntitlementActive
import com.meldabex.moodly.ui.theme.AppTheme
import com.meldabex.moodly.ui.wechat.WeChatMpBindingViewModel

/**
 * Binds the route's role to the chat in the WeChat official account. A VIP gets a binding code
 * from the server to send to the official account; anyone else is offered the membership.
 */
@Composable
fun WeChatMpBindingScreen(
    onBack: () -> Unit,
    onOpenSubscription: () -> Unit,
    authViewModel: AuthViewModel,
    viewModel: WeChatMpBindingViewModel = hiltViewModel(),
) {
    val state by viewModel.uiState.collectAsState()
    // Null until the user has been refreshed from the server.
    var isVip by remember { mutableStateOf<Boolean?>(null) }
    LaunchedEffect(Unit) {
        viewModel.loadOfficialAccount()
        val user = authViewModel.refreshCurrentUser(force = true)
        val vip = user != null && isVipEntitlementActive(user.isVip, user.vipExpireAt)
        isVip = vip
        if (vip) viewModel.requestBindingCode()
    }
    val accountName = state.officialAccount?.nickname ?: "官方公众号"

    Column(
        Modifier
            .fillMaxSize()
            .background(AppTheme.colors.background)
    ) {
        ProfileTopBar(title = "绑定微信聊天", onBack = onBack)
        Column(Modifier.padding(horizontal = AppTheme.spacing.pageHorizontal, vertical = 16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                ProfileAvatar(name = viewModel.roleName, size = 56.dp)
                Spacer(Modifier.width(12.dp))
                Text(viewModel.roleName, color = AppTheme.colors.textPrimary, style = AppTheme.typography.title)
            }
            Spacer(Modifier.height(16.dp))
            state.officialAccount?.let { account ->
                Surface(shape = RoundedCornerShape(AppTheme.radius.md), color = AppTheme.colors.surface) {
                    Column(Modifier.fillMaxWidth().padding(16.dp)) {
                        Text(account.nickname, color = FigmaProfileTextPrimary, style = AppTheme.typography.bodyStrong)
                        if (account.bio.isNotBlank()) ProfileCaption(account.bio)
                    }
                }
                Spacer(Modifier.height(16.dp))
            }
            when (isVip) {
                null -> ProfileCaption("加载中…")
                true -> {
                    state.bindingCode?.let { code ->
                        Text("绑定码：$code", color = AppTheme.colors.textPrimary, style = AppTheme.typography.display)
                        Spacer(Modifier.height(8.dp))
                        ProfileCaption("在微信中关注「$accountName」，发送绑定码，即可在微信里和${viewModel.roleName}聊天。")
                        Spacer(Modifier.height(16.dp))
                    }
                    FigmaDialogPrimaryButton(
                        text = if (state.bindingCode == null) "获取绑定码" else "重新获取绑定码",
                        onClick = viewModel::requestBindingCode,
                        modifier = Modifier.fillMaxWidth(),
                        loading = state.isLoading
                    )
                }
                false -> {
                    ProfileCaption("在微信里和角色聊天是会员专属功能。")
                    Spacer(Modifier.height(16.dp))
                    FigmaDialogPrimaryButton(
                        text = "开通会员",
                        onClick = onOpenSubscription,
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            }
            state.message?.let {
                Spacer(Modifier.height(12.dp))
                ProfileCaption(it)
            }
        }
    }
}
