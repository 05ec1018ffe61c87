package com.meldabex.moodly.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.hilt.navigation.compose.hiltViewModel
import com.meldabex.moodly.ui.candy.CandyViewModel
import com.meldabex.moodly.ui.theme.AppTheme

/** The candy transactions, newest first, a page at a time. */
@Composable
fun TransactionListScreen(
    onNavigateBack: () -> Unit,
    viewModel: CandyViewModel = hiltViewModel()
) {
    val state by viewModel.uiState.collectAsState()
    LaunchedEffect(Unit) { viewModel.loadTransactions() }

    CandyPage(title = "糖果明细", onBack = onNavigateBack) {
        Text("当前余额 ${state.balance}", style = AppTheme.typography.bodyStrong, color = AppTheme.colors.textPrimary)
        CandyMessage(state.message)
        if (state.transactions.isEmpty() && !state.isLoadingTransactions) {
            Text("暂无记录", style = AppTheme.typography.body, color = AppTheme.colors.textMuted)
        }
        state.transactions.forEach { transaction ->
            CandyCard {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.xs)) {
                        Text(transaction.label, style = AppTheme.typography.bodyStrong, color = AppTheme.colors.textPrimary)
                        Text(
                            transaction.createdAt.take(16).replace('T', ' '),
                            style = AppTheme.typography.caption,
                            color = AppTheme.colors.textSecondary
                        )
                    }
                    Column(horizontalAlignment = Alignment.End) {
                        Text(
                            if (transaction.amount > 0) "+${transaction.amount}" else transaction.amount.toString(),
                            style = AppTheme.typography.bodyStrong,
                            color = if (transaction.amount > 0) AppTheme.colors.success else AppTheme.colors.error
                        )
                        Text("余额 ${transaction.balanceAfter}", style = AppTheme.typography.caption, color = AppTheme.colors.textSecondary)
                    }
                }
            }
        }
        if (state.hasMoreTransactions) {
            TextButton(onClick = viewModel::loadMoreTransactions, enabled = !state.isLoadingTransactions) {
                Text("加载更多")
            }
        }
    }
}
