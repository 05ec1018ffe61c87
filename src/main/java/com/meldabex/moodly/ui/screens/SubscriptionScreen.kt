package com.meldabex.moodly.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.hilt.navigation.compose.hiltViewModel
import com.meldabex.moodly.ui.auth.AuthViewModel
import com.meldabex.moodly.ui.membership.MembershipViewModel
import com.meldabex.moodly.ui.membership.isVipEntitlementActive
import com.meldabex.moodly.ui.theme.AppTheme
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The membership plans and their purchase. [initialPlanId] names the tier selected first. The VIP
 * state shown is always the server's, reloaded through [viewModel] on open and after a payment.
 */
@Composable
fun SubscriptionScreen(
    onBack: () -> Unit,
    onUserAgreementClick: () -> Unit,
    onAutoRenewAgreementClick: () -> Unit,
    initialPlanId: String? = null,
    source: String,
    viewModel: AuthViewModel,
    membershipViewModel: MembershipViewModel = hiltViewModel()
) {
    val state by membershipViewModel.uiState.collectAsState()
    val user by viewModel.currentUser.collectAsState()
    val vipActive = isVipEntitlementActive(user?.isVip == true, user?.vipExpireAt)

    LaunchedEffect(initialPlanId) {
        membershipViewModel.load(initialPlanId) { viewModel.refreshCurrentUser(true) }
    }

    CandyPage(title = "会员中心", onBack = onBack) {
        CandyCard {
            Text(
                if (vipActive) {
                    "会员有效期至 " + SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date(user?.vipExpireAt ?: 0L))
                } else {
                    "当前未开通会员"
                },
                style = AppTheme.typography.bodyStrong,
                color = AppTheme.colors.textPrimary
            )
        }
        val selected = state.selectedPlan
        state.plans.forEach { plan ->
            CandyCard(selected = plan.id == selected?.id, onClick = { membershipViewModel.selectPlan(plan.id) }) {
                Text(plan.name, style = AppTheme.typography.bodyStrong, color = AppTheme.colors.textPrimary)
                Text(
                    formatYuan(plan.priceCents) + " / ${plan.durationDays}天" + if (plan.autoRenew) "（自动续费）" else "",
                    style = AppTheme.typography.body,
                    color = AppTheme.colors.textSecondary
                )
                if (plan.description.isNotBlank()) {
                    Text(plan.description, style = AppTheme.typography.caption, color = AppTheme.colors.textSecondary)
                }
            }
        }
        selected?.let {
            Text("已选：${it.name}", style = AppTheme.typography.body, color = AppTheme.colors.textPrimary)
        }
        CandyPayMethodSelector(selected = state.payMethod, onSelect = membershipViewModel::selectPayMethod)
        Row(
            Modifier.toggleable(
                value = state.agreementChecked,
                role = Role.Checkbox,
                onValueChange = membershipViewModel::setAgreementChecked
            ),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Checkbox(checked = state.agreementChecked, onCheckedChange = null)
            Text("我已阅读并同意", style = AppTheme.typography.body, color = AppTheme.colors.textPrimary)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.xs)) {
            TextButton(onClick = onUserAgreementClick) { Text("《会员协议》") }
            TextButton(onClick = onAutoRenewAgreementClick) { Text("《自动续费服务协议》") }
        }
        CandyPrimaryButton(
            text = if (state.isPaying) "支付中…" else "立即开通",
            onClick = { membershipViewModel.subscribe(source) { viewModel.refreshCurrentUser(true) } },
            enabled = selected != null && !state.isPaying
        )
        CandyMessage(state.message)
    }
}
