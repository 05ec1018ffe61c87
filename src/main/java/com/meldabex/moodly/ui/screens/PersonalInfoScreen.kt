package com.meldabex.moodly.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.meldabex.moodly.ui.auth.AuthViewModel
import com.meldabex.moodly.ui.components.FigmaDialogPrimaryButton
import com.meldabex.moodly.ui.profile.ProfileViewModel
import com.meldabex.moodly.ui.theme.AppTheme
import kotlinx.coroutines.launch

/**
 * The user's nickname (editable; a blank one is refused), avatar and phone. An account without a
 * phone can bind one with an SMS code.
 */
@Composable
fun PersonalInfoScreen(
    onBack: () -> Unit,
    authViewModel: AuthViewModel,
    viewModel: ProfileViewModel = hiltViewModel(),
) {
    val user by authViewModel.currentUser.collectAsState()
    val state by viewModel.uiState.collectAsState()
    val scope = rememberCoroutineScope()
    var nickname by remember(user?.nickname) { mutableStateOf(user?.nickname.orEmpty()) }
    var showPhoneBinding by rememberSaveable { mutableStateOf(false) }

    Box(
        Modifier
            .fillMaxSize()
            .background(AppTheme.colors.background)
    ) {
        Column(Modifier.fillMaxSize()) {
            ProfileTopBar(title = "个人资料", onBack = onBack)
            Column(Modifier.padding(horizontal = AppTheme.spacing.pageHorizontal, vertical = 16.dp)) {
                ProfileAvatar(name = user?.nickname.orEmpty(), size = 72.dp)
                Spacer(Modifier.height(24.dp))
                Text("昵称", color = AppTheme.colors.textSecondary, style = AppTheme.typography.label)
                OutlinedTextField(
                    value = nickname,
                    onValueChange = { nickname = it },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    placeholder = { Text("请输入昵称") }
                )
                Spacer(Modifier.height(8.dp))
                FigmaDialogPrimaryButton(
                    text = "保存昵称",
                    onClick = {
                        scope.launch {
                            if (viewModel.updateNickname(nickname)) authViewModel.refreshCurrentUser(force = true)
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    loading = state.isSaving && !showPhoneBinding
                )
                Spacer(Modifier.height(24.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("手机号", modifier = Modifier.weight(1f), color = AppTheme.colors.textSecondary, style = AppTheme.typography.label)
                    val phone = user?.phone
                    if (phone.isNullOrBlank()) {
                        TextButton(onClick = {
                            viewModel.clearMessage()
                            showPhoneBinding = true
                        }) {
                            Text("绑定手机号")
                        }
                    } else {
                        Text(phone, color = AppTheme.colors.textPrimary, style = AppTheme.typography.body)
                    }
                }
                if (!showPhoneBinding) {
                    state.message?.let {
                        Spacer(Modifier.height(12.dp))
                        ProfileCaption(it)
                    }
                }
            }
        }
        if (showPhoneBinding) {
            PhoneBindingDialog(
                viewModel = viewModel,
                onDismiss = {
                    viewModel.clearMessage()
                    showPhoneBinding = false
                },
                onBound = {
                    scope.launch {
                        authViewModel.refreshCurrentUser(force = true)
                        showPhoneBinding = false
                    }
                }
            )
        }
    }
}

/** Drawn over the screen: an 11-digit phone, the code sent to it, and cancel / bind. */
@Composable
private fun PhoneBindingDialog(viewModel: ProfileViewModel, onDismiss: () -> Unit, onBound: () -> Unit) {
    val state by viewModel.uiState.collectAsState()
    val scope = rememberCoroutineScope()
    var phone by rememberSaveable { mutableStateOf("") }
    var code by rememberSaveable { mutableStateOf("") }
    BackHandler(enabled = !state.isSaving, onBack = onDismiss)

    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.4f))
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {},
        contentAlignment = Alignment.Center
    ) {
        Surface(
            modifier = Modifier.padding(24.dp),
            shape = RoundedCornerShape(AppTheme.radius.lg),
            color = AppTheme.colors.surface
        ) {
            Column(Modifier.padding(20.dp)) {
                Text("手机号绑定", color = AppTheme.colors.textPrimary, style = AppTheme.typography.title)
                Spacer(Modifier.height(16.dp))
                OutlinedTextField(
                    value = phone,
                    onValueChange = { value -> phone = value.filter { it.isDigit() }.take(11) },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    placeholder = { Text("请输入手机号") }
                )
                Spacer(Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        value = code,
                        onValueChange = { value -> code = value.filter { it.isDigit() }.take(6) },
                        modifier = Modifier.weight(1f),
                        singleLine = true,
                        placeholder = { Text("请输入验证码") }
                    )
                    TextButton(
                        onClick = { scope.launch { viewModel.sendPhoneCode(phone) } },
                        enabled = phone.length == 11 && !state.isSendingCode
                    ) {
                        Text(if (state.phoneCodeSent) "重新发送" else "获取验证码")
                    }
                }
                state.message?.let {
                    Spacer(Modifier.height(8.dp))
                    ProfileCaption(it)
                }
                Spacer(Modifier.height(16.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    PhoneBindingButtons(
                        isLoading = state.isSaving,
                        onDismiss = onDismiss,
                        phone = phone,
                        code = code,
                        onConfirm = {
                            scope.launch { if (viewModel.bindPhone(phone, code)) onBound() }
                        }
                    )
                }
            }
        }
    }
}
