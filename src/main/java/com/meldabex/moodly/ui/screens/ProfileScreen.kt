/*
 * Builds the profile tab and its pages: personal info with phone binding, about, feedback with
 * screenshots, account WeChat binding and binding a role to the official account. ProfileScreen
 * and ProfileSettingsTabContent are plain functions that take an explicit Composer and flag words
 * and run their body through runWith; the settings tab is reached through
 * ProfileSettingsTabRestart invoked with currentComposer. The other pages are @Composable
 * functions that read AuthViewModel and ProfileViewModel state and launch suspend calls from a
 * remembered coroutine scope. ProfilePage gives every page the same header over a scrolling
 * column.
 */
package com.meldabex.moodly.ui.screens

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.hilt.navigation.compose.hiltViewModel
import com.meldabex.moodly.config.AppFeatureFlags
import com.meldabex.moodly.config.BrandConfig
import com.meldabex.moodly.ui.auth.AuthViewModel
import com.meldabex.moodly.ui.components.AppBackButton
import com.meldabex.moodly.ui.membership.MembershipPreloadViewModel
import com.meldabex.moodly.ui.membership.isVipEntitlementActive
import com.meldabex.moodly.ui.profile.ProfileViewModel
import com.meldabex.moodly.ui.theme.AppTheme
import com.meldabex.moodly.ui.wechat.WeChatMpBindingViewModel
import com.meldabex.moodly.ui.youth.YouthModeViewModel
import kotlinx.coroutines.launch

/** Text colour of the profile's cards (the report screenshot card's remove label uses it). */
internal val FigmaProfileTextPrimary = Color(0xFF1F1A33)

/** The version the app reports everywhere (startup strategy, voice calls). */
private const val APP_VERSION_NAME = "1.0.1"

/** Runs [content] with the explicit composer its restart lambda passes; the flag words are the lambda's. */
@Suppress("UNCHECKED_CAST")
private fun runWith(composer: Composer, content: @Composable () -> Unit) =
    (content as (Composer, Int) -> Unit)(composer, 1)

/** The profile tab, restarted by [ProfileScreenRestart]. */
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
) = runWith(composer) {
    // Each collectAsState subscribes for as long as the tab is composed and recomposes it when the
    // user, login state, youth state or activity entry changes.
    val user by authViewModel.currentUser.collectAsState()
    val isLoggedIn by authViewModel.isLoggedIn.collectAsState()
    val youthState by youthModeViewModel.uiState.collectAsState()
    // A null activity entry hides the activity row below.
    val activity by AppFeatureFlags.profileActivityEntry.collectAsState()
    // Obtained inside the body rather than passed in; it is handed only to the avatar handler.
    val h5BridgeViewModel: H5BridgeViewModel = hiltViewModel()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // These use plain remember, not rememberSaveable, so a pending avatar and the uploading flag
    // are lost on a configuration change.
    val pendingAvatarUri = remember { mutableStateOf<Uri?>(null) }
    val isUploadingAvatar = remember { mutableStateOf(false) }
    // Built once per composition with no keys, and given the same two state holders that the
    // upload texts and the button's enabled flag read.
    val onAvatarPicked = remember { AvatarPickedHandler(scope, pendingAvatarUri, isUploadingAvatar, context, h5BridgeViewModel) }
    // The picker returns one Uri, or null on cancel; listOfNotNull turns that into a list of zero
    // or one item for the handler.
    val avatarPicker = rememberLauncherForActivityResult(PickVisualMedia()) { onAvatarPicked(listOfNotNull(it)) }
    // Saveable, so the chosen tab survives recreation; false is the first tab.
    var settingsTab by rememberSaveable { mutableStateOf(false) }
    // On entry and after each avatar upload, so the profile shows the server's current user.
    LaunchedEffect(isUploadingAvatar.value) {
        // When the key turns true this run does nothing; only the false state triggers the forced
        // refresh.
        if (!isUploadingAvatar.value) authViewModel.refreshCurrentUser(force = true)
    }
    ProfilePage("个人中心", null, modifier) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            ProfileAvatar(user?.nickname.orEmpty())
            Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                Text(user?.nickname ?: "未登录", style = AppTheme.typography.title)
                // The membership suffix appears only when isVipEntitlementActive accepts both
                // isVip and vipExpireAt.
                user?.let { Text("ID：${it.id}" + if (isVipEntitlementActive(it.isVip, it.vipExpireAt)) " · 会员" else "") }
                // The uploading text takes priority. A pending URI while not uploading is shown as
                // a failed upload, and no pending URI shows nothing.
                if (isUploadingAvatar.value) Text("头像上传中…") else if (pendingAvatarUri.value != null) Text("头像上传失败，请重试")
            }
            // Disabled during an upload so a second pick cannot start; ImageOnly limits the picker
            // to images.
            TextButton({ avatarPicker.launch(PickVisualMediaRequest(PickVisualMedia.ImageOnly)) }, enabled = !isUploadingAvatar.value) {
                Text("更换头像")
            }
        }
        Row {
            TextButton({ settingsTab = false }) { Text("我的") }
            TextButton({ settingsTab = true }) { Text("设置") }
        }
        if (settingsTab) {
            // The settings tab runs through its restart object with currentComposer and zero flag
            // words. It gets a bare Modifier rather than this page's modifier.
            ProfileSettingsTabRestart(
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
        } else {
            // The membership page always opens with the source "mine".
            ProfileEntry("会员中心") { onOpenSubscription("mine") }
            // The candy wallet row depends on youth mode through shouldShowCandyWalletEntry; the
            // other rows here have no youth check.
            if (AppFeatureFlags.shouldShowCandyWalletEntry(youthState.isEnabled)) ProfileEntry("糖果钱包", onOpenCandyWallet)
            if (AppFeatureFlags.checkInEntryEnabled) ProfileEntry("每日签到", onOpenCheckIn)
            ProfileEntry("任务中心", onOpenTaskCenter)
            // The activity's title labels the row and is passed along with its url and its
            // nullable activityId.
            activity?.let { ProfileEntry(it.title) { onOpenActivity(it.title, it.url, it.activityId) } }
        }
    }
}

/** The settings tab of the profile, restarted by [ProfileSettingsTabRestart]; log out only for a signed-in user. */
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
) = runWith(composer) {
    // The caller's modifier applies to this column; ProfileScreen passes a bare Modifier.
    Column(modifier) {
        ProfileEntry("个人资料", onOpenPersonalInfo)
        ProfileEntry("我的声音", onOpenMyVoices)
        ProfileEntry("实名认证", onOpenRealNameAuth)
        ProfileEntry("微信绑定", onOpenWeChatBinding)
        // The label shows whether youth mode is on or off, from the flag passed in.
        ProfileEntry("青少年模式（" + (if (isYouthModeEnabled) "已开启）" else "未开启）"), onOpenYouthMode)
        ProfileEntry("问题反馈", onOpenReportCenter)
        ProfileEntry("关于我们", onOpenAboutUs)
        if (isLoggedIn) ProfileEntry("退出登录", onLogout)
    }
}

/** The nickname (a blank one is refused), avatar and phone; an account without a phone can bind one. */
@Composable
fun PersonalInfoScreen(onBack: () -> Unit, authViewModel: AuthViewModel, viewModel: ProfileViewModel = hiltViewModel()) {
    val user by authViewModel.currentUser.collectAsState()
    val scope = rememberCoroutineScope()
    // Keyed on the server nickname, so when a refresh changes it the field resets to the new value
    // and unsaved edits are discarded. Plain remember also drops edits on a configuration change.
    var nickname by remember(user?.nickname) { mutableStateOf(user?.nickname.orEmpty()) }
    var bindingPhone by remember { mutableStateOf(false) }
    ProfilePage("个人资料", onBack) {
        ProfileAvatar(user?.nickname.orEmpty())
        OutlinedTextField(nickname, { nickname = it }, Modifier.fillMaxWidth(), label = { Text("昵称") }, singleLine = true)
        // The user is refreshed only when updateNickname returns true, which updates the key
        // above.
        Button({ scope.launch { if (viewModel.updateNickname(nickname)) authViewModel.refreshCurrentUser(force = true) } }) {
            Text("保存昵称")
        }
        val phone = user?.phone
        // A null or blank phone offers binding; otherwise the number is shown.
        if (phone.isNullOrBlank()) TextButton({ bindingPhone = true }) { Text("绑定手机号") } else Text("手机号：$phone")
        // While the dialog is open, the message shows only inside it.
        if (!bindingPhone) viewModel.message?.let { Text(it) }
    }
    if (bindingPhone) {
        // Remembered inside the if, so both fields start empty each time the dialog opens.
        var phone by remember { mutableStateOf("") }
        var code by remember { mutableStateOf("") }
        // Dismissing is ignored while isSaving is true, so the dialog cannot close mid-request.
        Dialog({ if (!viewModel.isSaving) bindingPhone = false }) {
            Surface {
                Column(Modifier.padding(20.dp)) {
                    Text("手机号绑定", style = AppTheme.typography.title)
                    // Keeps digits only, at most 11: typing "12a34" leaves "1234".
                    OutlinedTextField(phone, { phone = it.filter(Char::isDigit).take(11) }, label = { Text("手机号") }, singleLine = true)
                    // The code keeps at most 6 digits.
                    OutlinedTextField(code, { code = it.filter(Char::isDigit).take(6) }, label = { Text("验证码") }, singleLine = true)
                    // Enabled only at exactly 11 digits.
                    TextButton({ scope.launch { viewModel.sendPhoneCode(phone) } }, enabled = phone.length == 11) { Text("获取验证码") }
                    viewModel.message?.let { Text(it) }
                    Row {
                        PhoneBindingButtons(viewModel.isSaving, { bindingPhone = false }, phone, code) {
                            scope.launch {
                                // The dialog closes only after a successful bind and the user
                                // refresh, so the new phone then replaces the bind button.
                                if (viewModel.bindPhone(phone, code)) {
                                    authViewModel.refreshCurrentUser(force = true)
                                    bindingPhone = false
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
fun AboutUsScreen(onBack: () -> Unit, onOpenPrivacy: () -> Unit, onOpenUserAgreement: () -> Unit) {
    ProfilePage("关于我们", onBack) {
        Text(BrandConfig.appName, style = AppTheme.typography.display)
        // Shows the fixed APP_VERSION_NAME constant, not a value read from the installed package.
        Text("版本 $APP_VERSION_NAME")
        ProfileEntry("用户协议", onOpenUserAgreement)
        ProfileEntry("隐私政策", onOpenPrivacy)
    }
}

/** A report: its text and up to three screenshots from the photo picker, sent to the server. */
@Composable
fun ReportCenterScreen(onBack: () -> Unit, viewModel: ProfileViewModel = hiltViewModel()) {
    val scope = rememberCoroutineScope()
    var content by rememberSaveable { mutableStateOf("") }
    // The text above is saveable but this list uses plain remember, so screenshots are lost on a
    // configuration change while the text survives.
    val screenshots = remember { mutableStateListOf<Uri>() }
    // A cancelled pick returns null and adds nothing; picking the same image twice adds it twice.
    val picker = rememberLauncherForActivityResult(PickVisualMedia()) { uri -> if (uri != null) screenshots += uri }
    ProfilePage("问题反馈", onBack) {
        OutlinedTextField(content, { content = it }, Modifier.fillMaxWidth(), label = { Text("请描述你遇到的问题或建议") })
        screenshots.forEachIndexed { index, uri ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("截图 ${index + 1}")
                // remove drops the first equal Uri, so with a duplicate the earlier entry goes.
                // The button is disabled while saving, so the list stays fixed during a submit.
                TextButton({ screenshots.remove(uri) }, enabled = !viewModel.isSaving) {
                    FeedbackScreenshotCardTextButtonContent(viewModel.isSaving)(this)
                }
            }
        }
        // The cap of three is kept only by hiding this button once the list holds three.
        if (screenshots.size < 3) {
            TextButton({ picker.launch(PickVisualMediaRequest(PickVisualMedia.ImageOnly)) }) { Text("添加截图") }
        }
        Button({
            scope.launch {
                // toList passes a copy, so later edits to the state list do not reach the request.
                // Both fields clear only when submitFeedback returns true.
                if (viewModel.submitFeedback(content, screenshots.toList())) {
                    content = ""
                    screenshots.clear()
                }
            }
        }, enabled = !viewModel.isSaving) { Text("提交反馈") }
        viewModel.message?.let { Text(it) }
    }
}

/** The account's WeChat binding: binding goes through the WeChat SDK stand-in, unbinding through the server. */
@Composable
fun ProfileWeChatBindingScreen(onBack: () -> Unit, viewModel: ProfileViewModel = hiltViewModel()) {
    // Loads once when the page enters composition.
    LaunchedEffect(Unit) { viewModel.loadWeChatBinding() }
    ProfilePage("微信绑定", onBack) {
        // A null weChatBound shows neither a status nor a button.
        when (viewModel.weChatBound) {
            true -> {
                Text("已绑定微信")
                // The unbind button is disabled while saving.
                Button(viewModel::unbindWeChat, enabled = !viewModel.isSaving) { Text("解除绑定") }
            }
            false -> {
                Text("未绑定微信")
                Button(viewModel::bindWeChat) { Text("绑定微信") }
            }
            null -> Unit
        }
        viewModel.message?.let { Text(it) }
    }
}

/** Binds the route's role to the official account's chat: a VIP gets a code to send there, anyone else is offered the membership. */
@Composable
fun WeChatMpBindingScreen(
    onBack: () -> Unit,
    onOpenSubscription: () -> Unit,
    authViewModel: AuthViewModel,
    viewModel: WeChatMpBindingViewModel = hiltViewModel(),
) {
    // Null until the refresh below finishes, so the membership offer stays hidden meanwhile.
    var isVip by remember { mutableStateOf<Boolean?>(null) }
    LaunchedEffect(Unit) {
        val user = authViewModel.refreshCurrentUser(force = true)
        // A null user counts as not VIP, which shows the membership offer.
        isVip = user != null && isVipEntitlementActive(user.isVip, user.vipExpireAt)
        // load runs after the VIP check and gets true only for an active VIP.
        viewModel.load(isVip == true)
    }
    ProfilePage("绑定微信聊天", onBack) {
        Text(viewModel.roleName, style = AppTheme.typography.title)
        val account = viewModel.officialAccount
        account?.let { Text("${it.nickname}：${it.bio}") }
        // The code texts show only when bindingCode is non-null.
        viewModel.bindingCode?.let {
            Text("绑定码：$it", style = AppTheme.typography.display)
            Text("在微信中关注「${account?.nickname}」，发送绑定码，即可在微信里和${viewModel.roleName}聊天。")
        }
        if (isVip == false) {
            Text("在微信里和角色聊天是会员专属功能。")
            Button(onOpenSubscription) { Text("开通会员") }
        }
        viewModel.message?.let { Text(it) }
    }
}

/** A page of the profile: back (when given) and the title, then [content] in a scrolling column. */
@Composable
private fun ProfilePage(title: String, onBack: (() -> Unit)?, modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // background comes before statusBarsPadding, so the colour also fills the area under the
    // status bar. padding comes after verticalScroll, so it scrolls with the content.
    Column(
        modifier.fillMaxSize().background(AppTheme.colors.background).statusBarsPadding()
            .verticalScroll(rememberScrollState()).padding(16.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The back button appears only when onBack is given; the profile tab passes null.
            onBack?.let { AppBackButton(it) }
            Text(title, Modifier.padding(12.dp), style = AppTheme.typography.navigationTitle)
        }
        content()
    }
}

@Composable
private fun ProfileEntry(label: String, onClick: () -> Unit) {
    // Both the button and the label fill the width, so the whole row is tappable and the label
    // starts at the leading edge.
    TextButton(onClick, Modifier.fillMaxWidth()) { Text(label, Modifier.fillMaxWidth()) }
}

/** An avatar: a coloured circle with the first letter of the name. */
@Composable
private fun ProfileAvatar(name: String) {
    Box(Modifier.size(64.dp).background(AppTheme.colors.primarySoft, CircleShape), Alignment.Center) {
        // take(1) of an empty name is empty, leaving a plain circle.
        Text(name.take(1), color = AppTheme.colors.primary)
    }
}
