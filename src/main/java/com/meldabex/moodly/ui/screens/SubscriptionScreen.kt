/*
 * Shows whether the user is a VIP, and lets them pick a plan and a payment method, tick the
 * agreement and start a purchase through MembershipViewModel.subscribe. Plans and the status
 * message come from MembershipViewModel. The VIP flag and expiry come from
 * AuthViewModel.currentUser, which is refreshed with true on entry and again in subscribe's
 * callback. The chosen plan, payment method and agreement state are kept in rememberSaveable.
 */
package com.meldabex.moodly.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.hilt.navigation.compose.hiltViewModel
import com.meldabex.moodly.config.AppFeatureFlags
import com.meldabex.moodly.ui.auth.AuthViewModel
import com.meldabex.moodly.ui.candy.PayMethod
import com.meldabex.moodly.ui.membership.MembershipViewModel
import com.meldabex.moodly.ui.membership.isVipEntitlementActive

/**
 * The membership plans and their purchase; [initialPlanId] names the tier selected first. The VIP
 * state shown is always the server's, reloaded on open and after a payment.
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
    val plans by membershipViewModel.plans.collectAsState()
    val message by membershipViewModel.message.collectAsState()
    val user by viewModel.currentUser.collectAsState()
    var selectedId by rememberSaveable { mutableStateOf(initialPlanId) }
    var method by rememberSaveable { mutableStateOf(PayMethod.Alipay) }
    // The unticked state does not block the button here; agreed is passed on to subscribe.
    var agreed by rememberSaveable { mutableStateOf(AppFeatureFlags.membershipAgreementDefaultChecked) }
    // An unknown or null selectedId falls back to the first plan. For example, initialPlanId "x"
    // with plans [a, b] selects a. With no plans, selected is null and the buy button does
    // nothing.
    val selected = plans.firstOrNull { it.id == selectedId } ?: plans.firstOrNull()
    LaunchedEffect(Unit) {
        membershipViewModel.load()
        viewModel.refreshCurrentUser(true)
    }

    CandyPage("会员中心", onBack) {
        // A null user counts as not VIP; the expiry, which may be null, is left to
        // isVipEntitlementActive.
        Text(if (isVipEntitlementActive(user?.isVip == true, user?.vipExpireAt)) "会员已开通" else "当前未开通会员")
        plans.forEach { plan ->
            ChoiceRow("${plan.title} ${formatYuan(plan.priceCents)}", plan == selected) { selectedId = plan.id }
        }
        selected?.let { Text("已选：${it.title}") }
        PayMethodSelector(method) { method = it }
        // toggleable makes the whole row the tap target, and the Checkbox's null callback keeps a
        // tap from being handled twice.
        Row(Modifier.toggleable(value = agreed, onValueChange = { agreed = it }), verticalAlignment = Alignment.CenterVertically) {
            Checkbox(checked = agreed, onCheckedChange = null)
            Text("我已阅读并同意")
        }
        Row {
            TextButton(onClick = onUserAgreementClick) { Text("《会员协议》") }
            TextButton(onClick = onAutoRenewAgreementClick) { Text("《自动续费服务协议》") }
        }
        // The completion callback reloads the user, so the status line above reflects the
        // purchase.
        Button(onClick = {
            selected?.let { membershipViewModel.subscribe(it.id, method, agreed, source) { viewModel.refreshCurrentUser(true) } }
        }) { Text("立即开通") }
        message?.let { Text(it) }
    }
}
