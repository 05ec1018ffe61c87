/*
 * Candy, wallet, check-in, task and invite-code screens built on one shared page layout. Each
 * screen collects CandyViewModel's uiState, starts a single load call through LaunchedEffect(Unit)
 * when it enters composition, and renders balances, messages and lists from that state. Buttons
 * hand user actions back to the view model or to navigation callbacks. CandyPage, ChoiceRow and
 * PayMethodSelector are the shared building blocks, and formatYuan and voiceCallTime turn integer
 * cents and seconds into display text. In the wallet, top-up buttons depend on both the current
 * tab's package list and the recharge flag, which is collected as state.
 */
package com.meldabex.moodly.ui.screens

import android.app.Activity
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.meldabex.moodly.config.AppFeatureFlags
import com.meldabex.moodly.ui.candy.CandyViewModel
import com.meldabex.moodly.ui.candy.PayMethod
import com.meldabex.moodly.ui.components.AppBackButton
import com.meldabex.moodly.ui.theme.AppTheme

/** A candy or membership page: "返回" and the title, then the scrolling content. */
@Composable
internal fun CandyPage(title: String, onBack: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // Modifier order matters here. statusBarsPadding comes first and keeps the page below the
    // status bar. verticalScroll then makes the whole column, title row included, scroll as one.
    // The padding after it pads the scrolled content rather than the viewport.
    Column(Modifier.fillMaxSize().statusBarsPadding().verticalScroll(rememberScrollState()).padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            AppBackButton(onBack = onBack)
            Text(title, style = AppTheme.typography.navigationTitle)
        }
        content()
    }
}

/**
 * One radio option. The whole row is selectable, and RadioButton gets a null onClick, so a tap is
 * handled once, by the row.
 */
@Composable
internal fun ChoiceRow(text: String, selected: Boolean, onClick: () -> Unit) {
    Row(Modifier.selectable(selected, onClick = onClick), verticalAlignment = Alignment.CenterVertically) {
        RadioButton(selected = selected, onClick = null)
        Text(text)
    }
}

/** The payment methods offered (WeChat Pay only where the brand enables it). */
@Composable
internal fun PayMethodSelector(selected: PayMethod, onSelect: (PayMethod) -> Unit) {
    // Each option's click passes that option to onSelect. The selected value lives with the
    // caller, which recomposes this row with the new choice.
    Row { PayMethod.available().forEach { ChoiceRow(it.label, it == selected) { onSelect(it) } } }
}

/**
 * Splits integer cents into yuan and a two-digit fen part: 1234 gives "¥12.34", and 5 gives
 * "¥0.05".
 */
internal fun formatYuan(cents: Int) = "¥%d.%02d".format(cents / 100, cents % 100)

/**
 * Integer division gives the minutes and the remainder gives the seconds, so 125 seconds reads 2 分
 * 5 秒.
 */
private fun voiceCallTime(seconds: Int) = "语音通话剩余 ${seconds / 60} 分 ${seconds % 60} 秒"

/**
 * The TabRow uses ordinal as selectedTabIndex while drawing tabs from entries, so the declaration
 * order is the tab order.
 */
enum class CandyWalletTab(val label: String) { Candy("糖果"), VoiceCard("语音卡"), VoiceCall("语音通话") }

/** The wallet; top-up shows only while candy recharge is enabled and goes through the payment service. */
@Composable
fun CandyWalletScreen(
    onBack: () -> Unit,
    onNavigateToTransactionList: () -> Unit,
    source: String,
    initialTab: CandyWalletTab = CandyWalletTab.Candy,
    viewModel: CandyViewModel = hiltViewModel()
) {
    val state by viewModel.uiState.collectAsState()
    // Collected as state so the screen recomposes, showing or hiding top-up, when the flag changes
    // while the wallet is open.
    val rechargeFlag by AppFeatureFlags.candyRechargeEnabledState.collectAsState()
    // rememberSaveable keeps the chosen tab and pay method across configuration changes.
    // initialTab is only read on first composition.
    var tab by rememberSaveable { mutableStateOf(initialTab) }
    var method by rememberSaveable { mutableStateOf(PayMethod.Alipay) }
    // Keyed on Unit, so the wallet loads once each time the screen enters composition, not on
    // every tab switch.
    LaunchedEffect(Unit) { viewModel.loadWallet() }

    CandyPage("我的钱包", onBack) {
        TabRow(selectedTabIndex = tab.ordinal) {
            CandyWalletTab.entries.forEach { Tab(selected = it == tab, onClick = { tab = it }, text = { Text(it.label) }) }
        }
        when (tab) {
            CandyWalletTab.Candy -> Text("糖果余额 ${state.balance}")
            // The voice-card tab has no balance line, only its packages below.
            CandyWalletTab.VoiceCard -> Unit
            CandyWalletTab.VoiceCall -> Text(voiceCallTime(state.voiceCallSeconds))
        }
        val packages = when (tab) {
            CandyWalletTab.Candy -> state.packages
            CandyWalletTab.VoiceCard -> state.voiceCardPackages
            // The voice-call tab never has packages, so the when below draws nothing for it.
            CandyWalletTab.VoiceCall -> emptyList()
        }
        when {
            // The empty check comes first: with no packages, not even the closed-recharge text is
            // shown.
            packages.isEmpty() -> Unit
            !AppFeatureFlags.isCandyRechargeEnabled(rechargeFlag) -> Text("充值暂未开放")
            else -> {
                PayMethodSelector(method) { method = it }
                // The bonus suffix needs both a first recharge and a positive bonus. A package
                // with bonus 0 shows only its title and price.
                packages.forEach { pack ->
                    val bonus = if (state.isFirstRecharge && pack.firstRechargeBonus > 0) "（首充加赠 ${pack.firstRechargeBonus}）" else ""
                    // Each purchase uses the pay method selected at tap time plus the screen's
                    // source string.
                    Button(onClick = { viewModel.buyPackage(pack.id, method, source) }) {
                        Text("${pack.title} ${formatYuan(pack.priceCents)}$bonus")
                    }
                }
            }
        }
        // A view-model message, if any, shows under the packages.
        state.message?.let { Text(it) }
        TextButton(onClick = onNavigateToTransactionList) { Text("交易明细") }
    }
}

/** The candy transactions, newest first, a page at a time. */
@Composable
fun TransactionListScreen(onNavigateBack: () -> Unit, viewModel: CandyViewModel = hiltViewModel()) {
    val state by viewModel.uiState.collectAsState()
    // Loads the first page. Later pages come from the button below.
    LaunchedEffect(Unit) { viewModel.loadTransactions() }

    CandyPage("糖果明细", onNavigateBack) {
        Text("当前余额 ${state.balance}")
        state.message?.let { Text(it) }
        state.transactions.forEach {
            // Only positive amounts get an explicit "+". Negative amounts already carry their
            // minus sign, and zero shows no sign.
            Text("${it.label} ${if (it.amount > 0) "+" else ""}${it.amount} 余额 ${it.balanceAfter}")
            // Keeps the first sixteen characters of an ISO-style timestamp, which is the date plus
            // hours and minutes, and swaps the 'T' separator for a space.
            Text(it.createdAt.take(16).replace('T', ' '), style = AppTheme.typography.caption)
        }
        // The more button stays while fewer rows are loaded than the server total. For example,
        // with 20 of 45 shown, a tap asks for transactionPage + 1.
        if (state.transactions.size < state.transactionTotal) {
            TextButton(onClick = { viewModel.loadTransactions(state.transactionPage + 1) }) { Text("加载更多") }
        }
    }
}

@Composable
fun CoinBalanceScreen(onBack: () -> Unit, onSubscribe: () -> Unit, viewModel: CandyViewModel = hiltViewModel()) {
    val state by viewModel.uiState.collectAsState()
    // Loads the balance once on entry, which also supplies the voice-call seconds shown below.
    LaunchedEffect(Unit) { viewModel.loadBalance() }

    CandyPage("我的糖果", onBack) {
        Text("糖果余额 ${state.balance}")
        Text(voiceCallTime(state.voiceCallSeconds))
        state.message?.let { Text(it) }
        Button(onClick = onSubscribe) { Text("开通会员") }
    }
}

/** Daily check-in for candy; the server allows one a day and answers a second with its message. */
@Composable
fun CheckInScreen(onNavigateBack: () -> Unit, onSubscribeClick: () -> Unit, viewModel: CandyViewModel = hiltViewModel()) {
    val state by viewModel.uiState.collectAsState()
    // Loads the check-in state that drives checkedInToday and checkInReward.
    LaunchedEffect(Unit) { viewModel.loadCheckIn() }

    CandyPage("每日签到", onNavigateBack) {
        Text("糖果余额 ${state.balance}")
        // Shows the done text when checkedInToday is set, and otherwise the reward on offer.
        Text(if (state.checkedInToday) "今日已签到" else "每日签到可获得 ${state.checkInReward} 糖果")
        Button(onClick = viewModel::checkIn) { Text("立即签到") }
        state.message?.let { Text(it) }
        TextButton(onClick = onSubscribeClick) { Text("获取更多糖果") }
    }
}

/** Tasks and their rewards (a done task's reward is claimed here); activity entries open the web view. */
@Composable
fun TaskCenterScreen(
    onNavigateBack: () -> Unit,
    onNavigateToTaskInviteCode: () -> Unit,
    onNavigateToLegalWebView: (title: String, url: String, source: String?) -> Unit,
    viewModel: CandyViewModel = hiltViewModel()
) {
    val state by viewModel.uiState.collectAsState()
    // as? yields null when the context is not an Activity, and that null is passed on to
    // watchRewardedAd unchanged.
    val activity = LocalContext.current as? Activity
    LaunchedEffect(Unit) { viewModel.loadTasks() }

    CandyPage("任务中心", onNavigateBack) {
        Text("糖果余额 ${state.balance}")
        state.message?.let { Text(it) }
        state.tasks.forEach { task ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("${task.title} +${task.reward} 糖果", Modifier.weight(1f))
                // Status is matched as a plain string. Only "done" offers a claim button, and any
                // value other than "done" or "claimed" reads as not finished.
                when (task.status) {
                    "done" -> Button(onClick = { viewModel.claimTask(task.id) }) { Text("领取") }
                    "claimed" -> Text("已领取")
                    else -> Text("未完成")
                }
            }
        }
        if (AppFeatureFlags.inviteCodeEntryEnabled) TextButton(onClick = onNavigateToTaskInviteCode) { Text("填写邀请码") }
        // The ad entry appears only while the state holds a rewardedAdActivity.
        if (state.rewardedAdActivity != null) {
            TextButton(onClick = { viewModel.watchRewardedAd(activity) }) { Text("看广告领糖果") }
        }
        state.activities.forEach {
            // The activity's id is passed as the web view's source argument.
            TextButton(onClick = { onNavigateToLegalWebView(it.title, it.url, it.id) }) { Text(it.title) }
        }
    }
}

/** The user's own invite code, and a friend's code entered once (the server checks it). */
@Composable
fun TaskInviteCodeScreen(onNavigateBack: () -> Unit, viewModel: CandyViewModel = hiltViewModel()) {
    val state by viewModel.uiState.collectAsState()
    // The typed code is saveable across configuration changes and is submitted exactly as typed,
    // without trimming.
    var code by rememberSaveable { mutableStateOf("") }
    LaunchedEffect(Unit) { viewModel.loadInviteCode() }

    CandyPage("填写邀请码", onNavigateBack) {
        // Shows the user's own code, and the bound friend code on the next line only when one
        // exists.
        Text("我的邀请码：${state.inviteCode.code}")
        state.inviteCode.boundCode?.let { Text("已填写好友邀请码：$it") }
        OutlinedTextField(value = code, onValueChange = { code = it }, label = { Text("好友邀请码") }, singleLine = true)
        Button(onClick = { viewModel.bindInviteCode(code) }) { Text("提交") }
        state.message?.let { Text(it) }
    }
}
