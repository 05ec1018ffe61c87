package com.meldabex.moodly.ui.screens

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.meldabex.moodly.config.AppFeatureFlags
import com.meldabex.moodly.ui.auth.AuthViewModel
import com.meldabex.moodly.ui.components.AppBackButton
import com.meldabex.moodly.ui.membership.MembershipPreloadViewModel
import com.meldabex.moodly.ui.membership.isVipEntitlementActive
import com.meldabex.moodly.ui.profile.ProfileViewModel
import com.meldabex.moodly.ui.theme.AppTheme
import com.meldabex.moodly.ui.wechat.WeChatMpBindingViewModel
import com.meldabex.moodly.ui.youth.YouthModeViewModel

/** Text colour of the profile's cards (the report screenshot card's remove label uses it). */
internal val FigmaProfileTextPrimary = Color(0xFF1F1A33)

/**
 * The profile tab. A plain function, because its restart lambda [ProfileScreenLambda112] calls it
 * with an explicit composer: it runs the content with that composer. The flag words are the
 * restart lambda's; the content always runs. The profile and membership view models are created
 * with the profile (the membership plans load ahead); the content itself does not read them.
 */
fun ProfileScreen(
    onOpenPersonalInfo: () -> Unit,
    onOpenYouthMode: () -> Unit,
    onOpenAboutUs: () -> Unit,
    onOpenReportCenter: () -> Unit,
    onOpenWeChatBinding: () -> Unit,
    onOpenMyVoices: () -> Unit,
    onOpenCandyWallet: () -> Unit,
    onOpenCheckIn: () -> Unit,
    onOpenTaskCenter: () -> Unit,
    onOpenRealNameAuth: () -> Unit,
    onOpenSubscription: (String) -> Unit,
    onOpenActivity: (String, String, String?) -> Unit,
    onLogout: () -> Unit,
    authViewModel: AuthViewModel,
    modifier: Modifier,
    profileViewModel: ProfileViewModel,
    weChatMpBindingViewModel: WeChatMpBindingViewModel,
    youthModeViewModel: YouthModeViewModel,
    membershipPreloadViewModel: MembershipPreloadViewModel,
    composer: Composer,
    changed0: Int,
    changed1: Int,
    default0: Int,
) {
    val content: @Composable () -> Unit = {
        ProfileContent(
            onOpenPersonalInfo, onOpenYouthMode, onOpenAboutUs, onOpenReportCenter, onOpenWeChatBinding,
            onOpenMyVoices, onOpenCandyWallet, onOpenCheckIn, onOpenTaskCenter, onOpenRealNameAuth,
            onOpenSubscription, onOpenActivity, onLogout, authViewModel, modifier, weChatMpBindingViewModel,
            youthModeViewModel
        )
    }
    @Suppress("UNCHECKED_CAST")
    (content as (Composer, Int) -> Unit)(composer, 1)
}

/**
 * The settings tab of the profile. A plain function for its restart lambda [ProfileScreenLambda87],
 * like [ProfileScreen]. Log out is offered only to a signed-in user.
 */
fun ProfileSettingsTabContent(
    isLoggedIn: Boolean,
    isYouthModeEnabled: Boolean,
    onOpenPersonalInfo: () -> Unit,
    onOpenMyVoices: () -> Unit,
    onOpenRealNameAuth: () -> Unit,
    onOpenWeChatBinding: () -> Unit,
    onOpenYouthMode: () -> Unit,
    onOpenReportCenter: () -> Unit,
    onOpenAboutUs: () -> Unit,
    onLogout: () -> Unit,
    modifier: Modifier,
    composer: Composer,
    changed0: Int,
    changed1: Int,
    default0: Int,
) {
    val content: @Composable () -> Unit = {
        Column(modifier.fillMaxWidth()) {
            ProfileEntryRow("个人资料", onClick = onOpenPersonalInfo)
            ProfileEntryRow("我的声音", onClick = onOpenMyVoices)
            ProfileEntryRow("实名认证", onClick = onOpenRealNameAuth)
            ProfileEntryRow("微信绑定", onClick = onOpenWeChatBinding)
            ProfileEntryRow("青少年模式", trailing = if (isYouthModeEnabled) "已开启" else "未开启", onClick = onOpenYouthMode)
            ProfileEntryRow("问题反馈", onClick = onOpenReportCenter)
            ProfileEntryRow("关于我们", onClick = onOpenAboutUs)
            if (isLoggedIn) {
                ProfileEntryRow("退出登录", onClick = onLogout)
            }
        }
    }
    @Suppress("UNCHECKED_CAST")
    (content as (Composer, Int) -> Unit)(composer, 1)
}

@Composable
private fun ProfileContent(
    onOpenPersonalInfo: () -> Unit,
    onOpenYouthMode: () -> Unit,
    onOpenAboutUs: () -> Unit,
    onOpenReportCenter: () -> Unit,
    onOpenWeChatBinding: () -> Unit,
    onOpenMyVoices: () -> Unit,
    onOpenCandyWallet: () -> Unit,
    onOpenCheckIn: () -> Unit,
    onOpenTaskCenter: () -> Unit,
    onOpenRealNameAuth: () -> Unit,
    onOpenSubscription: (String) -> Unit,
    onOpenActivity: (String, String, String?) -> Unit,
    onLogout: () -> Unit,
    authViewModel: AuthViewModel,
    modifier: Modifier,
    weChatMpBindingViewModel: WeChatMpBindingViewModel,
    youthModeViewModel: YouthModeViewModel,
    h5BridgeViewModel: H5BridgeViewModel = hiltViewModel(),
) {
    val user by authViewModel.currentUser.collectAsState()
    val isLoggedIn by authViewModel.isLoggedIn.collectAsState()
    val youthState by youthModeViewModel.uiState.collectAsState()
    val weChatState by weChatMpBindingViewModel.uiState.collectAsState()
    val activityEntry by AppFeatureFlags.profileActivityEntry.collectAsState()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val pendingAvatarUri = remember { mutableStateOf<Uri?>(null) }
    val isUploadingAvatar = remember { mutableStateOf(false) }
    val onAvatarPicked = remember(h5BridgeViewModel) {
        ProfileScreenLambda68(scope, pendingAvatarUri, isUploadingAvatar, context, h5BridgeViewModel)
    }
    val avatarPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        onAvatarPicked(listOfNotNull(uri))
    }
    var selectedTab by rememberSaveable { mutableIntStateOf(0) }

    // On entry and after each avatar upload, so the profile shows the server's current user.
    LaunchedEffect(isUploadingAvatar.value) {
        if (!isUploadingAvatar.value) authViewModel.refreshCurrentUser(force = true)
    }
    LaunchedEffect(Unit) {
        if (AppFeatureFlags.weChatBindingEntryEnabled) weChatMpBindingViewModel.loadOfficialAccount()
    }

    Column(
        modifier
            .fillMaxSize()
            .background(AppTheme.colors.background)
            .statusBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = AppTheme.spacing.pageHorizontal)
    ) {
        Text(
            text = "个人中心",
            modifier = Modifier.padding(vertical = 12.dp),
            color = AppTheme.colors.textPrimary,
            style = AppTheme.typography.navigationTitle
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            ProfileAvatar(name = user?.nickname.orEmpty(), size = 64.dp)
            Spacer(Modifier.width(16.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    text = when {
                        user != null -> user?.nickname.orEmpty().ifBlank { "未设置昵称" }
                        isLoggedIn -> "加载中…"
                        else -> "未登录"
                    },
                    color = AppTheme.colors.textPrimary,
                    style = AppTheme.typography.title
                )
                user?.let {
                    Text(
                        text = "ID：${it.id}" + if (isVipEntitlementActive(it.isVip, it.vipExpireAt)) " · 会员" else "",
                        color = AppTheme.colors.textSecondary,
                        style = AppTheme.typography.caption
                    )
                }
                when {
                    isUploadingAvatar.value -> ProfileCaption("头像上传中…")
                    pendingAvatarUri.value != null -> ProfileCaption("头像上传失败，请重试")
                }
            }
            if (isLoggedIn) {
                TextButton(
                    onClick = {
                        avatarPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                    },
                    enabled = !isUploadingAvatar.value
                ) {
                    Text("更换头像")
                }
            }
        }
        Spacer(Modifier.height(12.dp))
        TabRow(selectedTabIndex = selectedTab, containerColor = AppTheme.colors.background) {
            Tab(selected = selectedTab == 0, onClick = { selectedTab = 0 }, text = { Text("我的") })
            Tab(selected = selectedTab == 1, onClick = { selectedTab = 1 }, text = { Text("设置") })
        }
        Spacer(Modifier.height(8.dp))
        if (selectedTab == 0) {
            ProfileEntryRow("会员中心", onClick = { onOpenSubscription("mine") })
            if (AppFeatureFlags.shouldShowCandyWalletEntry(youthState.isEnabled)) {
                ProfileEntryRow("糖果钱包", onClick = onOpenCandyWallet)
            }
            if (AppFeatureFlags.checkInEntryEnabled) {
                ProfileEntryRow("每日签到", onClick = onOpenCheckIn)
            }
            ProfileEntryRow("任务中心", onClick = onOpenTaskCenter)
            activityEntry?.let { activity ->
                ProfileEntryRow(activity.title, onClick = { onOpenActivity(activity.title, activity.url, activity.activityId) })
            }
            weChatState.officialAccount?.takeIf { AppFeatureFlags.weChatBindingEntryEnabled && it.enabled }?.let { account ->
                Spacer(Modifier.height(12.dp))
                Surface(shape = RoundedCornerShape(AppTheme.radius.md), color = AppTheme.colors.surface) {
                    Column(Modifier.fillMaxWidth().padding(16.dp)) {
                        Text("官方公众号：${account.nickname}", color = FigmaProfileTextPrimary, style = AppTheme.typography.bodyStrong)
                        if (account.bio.isNotBlank()) ProfileCaption(account.bio)
                    }
                }
            }
        } else {
            ProfileScreenLambda87(
                isLoggedIn,
                youthState.isEnabled,
                onOpenPersonalInfo,
                onOpenMyVoices,
                onOpenRealNameAuth,
                onOpenWeChatBinding,
                onOpenYouthMode,
                onOpenReportCenter,
                onOpenAboutUs,
                onLogout,
                Modifier,
                0,
                0,
                0,
            ).invoke(currentComposer, 0)
        }
        Spacer(Modifier.height(24.dp))
    }
}

/** Top bar of the profile's pages: back on the left, the title in the middle. */
@Composable
internal fun ProfileTopBar(title: String, onBack: () -> Unit) {
    Box(
        Modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .height(48.dp)
            .padding(horizontal = 8.dp)
    ) {
        AppBackButton(onBack, Modifier.align(Alignment.CenterStart))
        Text(
            text = title,
            modifier = Modifier.align(Alignment.Center),
            color = AppTheme.colors.textPrimary,
            style = AppTheme.typography.navigationTitle
        )
    }
}

/** One tappable row of the profile: its label, an optional value on the right. */
@Composable
internal fun ProfileEntryRow(label: String, trailing: String? = null, onClick: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(AppTheme.radius.sm))
            .clickable(onClick = onClick)
            .padding(vertical = 14.dp, horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Text(label, color = FigmaProfileTextPrimary, style = AppTheme.typography.body)
        trailing?.let { Text(it, color = AppTheme.colors.textSecondary, style = AppTheme.typography.caption) }
    }
    HorizontalDivider(color = AppTheme.colors.borderSubtle)
}

/** An avatar: a coloured circle with the first letter of the name. */
@Composable
internal fun ProfileAvatar(name: String, size: Dp) {
    Box(
        Modifier
            .size(size)
            .clip(CircleShape)
            .background(AppTheme.colors.primarySoft),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = name.trim().take(1).ifEmpty { "?" },
            color = AppTheme.colors.primary,
            style = AppTheme.typography.title
        )
    }
}

@Composable
internal fun ProfileCaption(text: String) {
    Text(text, color = AppTheme.colors.textSecondary, style = AppTheme.typography.caption)
}
