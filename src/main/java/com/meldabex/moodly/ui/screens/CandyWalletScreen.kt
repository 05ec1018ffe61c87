package com.meldabex.moodly.ui.screens

import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.hilt.navigation.compose.hiltViewModel
import com.meldabex.moodly.config.AppFeatureFlags
import com.meldabex.moodly.ui.candy.CandyUiState
import com.meldabex.moodly.ui.candy.CandyViewModel
import com.meldabex.moodly.ui.theme.AppTheme

/** The wallet's tabs: the candy balance and packages, voice-card packages, voice-call seconds. */
enum class CandyWalletTab(val label: String) {
    Candy("糖果"),
    VoiceCard("语音卡"),
    VoiceCall("语音通话")
}

/**
 * The candy wallet. Packages are bought through the payment service; the balance shown is always
 * the server's. Top-up shows only while candy recharge is enabled.
 */
@Composable
fun CandyWalletScreen(
    onBack: () -> Unit,
    onNavigateToTransactionList: () -> Unit,
    source: String,
    initialTab: CandyWalletTab = CandyWalletTab.Candy,
    viewModel: CandyViewModel = hiltViewModel()
) {
    val state by viewModel.uiState.collectAsState()
    val rechargeFlag by AppFeatureFlags.candyRechargeEnabledState.collectAsState()
    val rechargeEnabled = AppFeatureFlags.isCandyRechargeEnabled(rechargeFlag)
    val context = LocalContext.current
    var tab by rememberSaveable { mutableStateOf(initialTab) }
    var selectedCandyPackageId by rememberSaveable { mutableStateOf<String?>(null) }
    var selectedVoiceCardId by rememberSaveable { mutableStateOf<String?>(null) }

    LaunchedEffect(Unit) { viewModel.loadWallet() }

    CandyPage(title = "我的钱包", onBack = onBack) {
        TabRow(selectedTabIndex = tab.ordinal, containerColor = AppTheme.colors.background) {
            CandyWalletTab.entries.forEach { item ->
                Tab(selected = item == tab, onClick = { tab = item }, text = { Text(item.label) })
            }
        }
        CandyMessage(state.message)
        when (tab) {
            CandyWalletTab.Candy -> {
                CandyBalanceBlock(label = "糖果余额", value = state.balance.toString())
                val selectedId = selectedCandyPackageId ?: state.packages.firstOrNull()?.id
                if (state.isFirstRecharge) {
                    Text("首次充值额外赠送糖果", style = AppTheme.typography.body, color = AppTheme.colors.accent)
                }
                state.packages.forEach { pack ->
                    CandyCard(selected = pack.id == selectedId, onClick = { selectedCandyPackageId = pack.id }) {
                        Text(pack.title, style = AppTheme.typography.bodyStrong, color = AppTheme.colors.textPrimary)
                        val bonus = pack.bonusAmount + if (state.isFirstRecharge) pack.firstRechargeBonus else 0
                        if (bonus > 0) {
                            Text("加赠 $bonus 糖果", style = AppTheme.typography.caption, color = AppTheme.colors.accent)
                        }
                        Text(formatYuan(pack.priceCents), style = AppTheme.typography.body, color = AppTheme.colors.textSecondary)
                    }
                }
                WalletPurchase(
                    state = state,
                    rechargeEnabled = rechargeEnabled,
                    buttonText = "立即充值",
                    packageId = selectedId,
                    onPay = { viewModel.buyPackage(it, source) },
                    viewModel = viewModel
                )
                state.rewardedAdActivity?.let {
                    CandyPrimaryButton(
                        text = "看广告领糖果",
                        onClick = { viewModel.watchRewardedAd(context.candyHostActivity()) }
                    )
                }
            }
            CandyWalletTab.VoiceCard -> {
                Text("语音卡可解锁语音库中的音色", style = AppTheme.typography.body, color = AppTheme.colors.textSecondary)
                val selectedId = selectedVoiceCardId ?: state.voiceCardPackages.firstOrNull()?.id
                state.voiceCardPackages.forEach { card ->
                    CandyCard(selected = card.id == selectedId, onClick = { selectedVoiceCardId = card.id }) {
                        Text(card.title, style = AppTheme.typography.bodyStrong, color = AppTheme.colors.textPrimary)
                        Text(card.description, style = AppTheme.typography.caption, color = AppTheme.colors.textSecondary)
                        Text(formatYuan(card.priceCents), style = AppTheme.typography.body, color = AppTheme.colors.textSecondary)
                    }
                }
                WalletPurchase(
                    state = state,
                    rechargeEnabled = rechargeEnabled,
                    buttonText = "购买语音卡",
                    packageId = selectedId,
                    onPay = { viewModel.buyPackage(it, source) },
                    viewModel = viewModel
                )
            }
            CandyWalletTab.VoiceCall -> {
                CandyBalanceBlock(
                    label = "语音通话剩余时长",
                    value = "${state.voiceCallSeconds / 60} 分 ${state.voiceCallSeconds % 60} 秒"
                )
                Text("糖果余额 ${state.balance}", style = AppTheme.typography.body, color = AppTheme.colors.textSecondary)
            }
        }
        TextButton(onClick = onNavigateToTransactionList) { Text("交易明细") }
    }
}

@Composable
private fun WalletPurchase(
    state: CandyUiState,
    rechargeEnabled: Boolean,
    buttonText: String,
    packageId: String?,
    onPay: (String) -> Unit,
    viewModel: CandyViewModel
) {
    if (!rechargeEnabled) {
        Text("充值暂未开放", style = AppTheme.typography.body, color = AppTheme.colors.textMuted)
        return
    }
    CandyPayMethodSelector(selected = state.payMethod, onSelect = viewModel::selectPayMethod)
    CandyPrimaryButton(
        text = if (state.isPaying) "支付中…" else buttonText,
        onClick = { packageId?.let(onPay) },
        enabled = packageId != null && !state.isPaying
    )
}
