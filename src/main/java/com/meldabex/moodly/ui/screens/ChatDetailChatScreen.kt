package com.meldabex.moodly.ui.screens

import android.Manifest
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.hilt.navigation.compose.hiltViewModel
import com.meldabex.moodly.config.AppFeatureFlags
import com.meldabex.moodly.data.model.ChatItem
import com.meldabex.moodly.data.model.MembershipGuideConfiguration
import com.meldabex.moodly.data.model.Message
import com.meldabex.moodly.data.model.StickerItem
import com.meldabex.moodly.ui.auth.AuthViewModel
import com.meldabex.moodly.ui.chat.ChatDetailViewModel
import com.meldabex.moodly.ui.chat.components.Availability
import com.meldabex.moodly.ui.chat.normalizePokeSuffix
import com.meldabex.moodly.ui.components.AppBackButton
import com.meldabex.moodly.ui.membership.isVipEntitlementActive
import com.meldabex.moodly.ui.phone.PhoneViewModel
import com.meldabex.moodly.ui.theme.AppTheme
import com.meldabex.moodly.ui.youth.YouthModeViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private const val CHAT_INPUT_MAX_LENGTH = 500

/**
 * The chat with one character (chat_detail/{chatId}). Its parts run through their holders: the
 * header (Lambda149), the list (Lambda127), the bottom bar (Lambda247, or Lambda262 while the chat
 * summary loads) and the prompts (Lambda271). Its own restarts are Lambda266 and, for a chat
 * without an id, Lambda312. f12-f17 are the result of a voice call that just ended.
 */
@Composable
fun ChatDetailScreen(
    chatId: String,
    onBack: () -> Unit,
    onOpenChatSettings: () -> Unit,
    onOpenRoleDetail: (String) -> Unit,
    onOpenWeChatBinding: (String, String, String?) -> Unit,
    onOpenWeChatAccessMembership: (String, String, String?) -> Unit,
    onOpenVoiceCall: (String, String, Int, Boolean) -> Unit,
    onOpenWallet: (String, Boolean) -> Unit,
    onOpenSubscription: (String) -> Unit,
    onOpenPhone: () -> Unit,
    onOpenLegalWebView: (String, String) -> Unit,
    onOpenCharacterMoments: (String, String, String?) -> Unit,
    voiceCallEndedPaymentSource: String?,
    voiceCallEndedBalanceSeconds: Int,
    voiceCallEndedCandyCharged: Int,
    voiceCallEndedChargedSeconds: Int,
    voiceCallEndedDurationSeconds: Int,
    voiceCallEndedEventId: String?,
    onVoiceCallEndedConsumed: () -> Unit,
    viewModel: ChatDetailViewModel,
    authViewModel: AuthViewModel,
    phoneViewModel: PhoneViewModel
) {
    if (chatId.isBlank()) {
        Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
            AppBackButton(onBack = onBack)
            Text("聊天不存在", style = AppTheme.typography.body)
        }
        return
    }
    val context = LocalContext.current
    val view = LocalView.current
    val clipboard = LocalClipboardManager.current
    // Main-bound, so what follows a network answer (toasts, navigation) runs on the main thread.
    val scope = rememberCoroutineScope { Dispatchers.Main }
    val youthModeViewModel: YouthModeViewModel = hiltViewModel()

    val chatSummaryState = viewModel.chatSummary.collectAsState()
    val quickCandyRechargeState = viewModel.quickCandyRecharge.collectAsState()
    val summary = chatSummaryState.value
    val messages by viewModel.messages.collectAsState()
    val isLoadingMessages by viewModel.isLoadingMessages.collectAsState()
    val hasMoreOlder by viewModel.hasMoreOlder.collectAsState()
    val isLoadingOlder by viewModel.isLoadingOlder.collectAsState()
    val isReplying by viewModel.isReplying.collectAsState()
    val imageAccessLoadingIds by viewModel.imageAccessLoadingIds.collectAsState()
    val innerOSUnlockLoadingIds by viewModel.innerOSUnlockLoadingIds.collectAsState()
    val collapsedInnerOSMessageIds by viewModel.collapsedInnerOSMessageIds.collectAsState()
    val regenerationDividerAnchorId by viewModel.regenerationDividerAnchorId.collectAsState()
    val stickerLibrary by viewModel.stickerLibrary.collectAsState()
    val chatSettings by viewModel.chatSettings.collectAsState()
    val currentUser by authViewModel.currentUser.collectAsState()
    val youthState by youthModeViewModel.uiState.collectAsState()
    val phoneDoor by phoneViewModel.door.collectAsState()
    val phoneDoorbell by phoneViewModel.doorbell.collectAsState()
    val isVip = isVipEntitlementActive(currentUser?.isVip == true, currentUser?.vipExpireAt)
    val availability = remember { Availability.atHour() }
    val candyEntryEnabled = AppFeatureFlags.candyEntryEnabled

    val messageInput = remember(chatId) { mutableStateOf(ChatInputDraftStore.load(chatId)) }
    val pendingQuoteClearMessageId = remember { mutableStateOf<String?>(null) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val quotedMessage = remember { mutableStateOf<QuotedMessage?>(null) }
    val imageChoiceDialog = remember { mutableStateOf<Pair<String, Int>?>(null) }
    val candyInsufficientPrompt = remember { mutableStateOf<CandyInsufficientPrompt?>(null) }
    val membershipGuidePrompt = remember { mutableStateOf<MembershipGuideConfiguration?>(null) }
    val showMissingVoiceForCallDialog = remember { mutableStateOf(false) }
    val showVoiceCallEntrySheet = remember { mutableStateOf(false) }
    val isSendingChatPhotos = remember { mutableStateOf(false) }
    val pendingManualSessionBreak = remember { mutableStateOf(false) }
    val voiceMode = remember { mutableStateOf(false) }
    val stickerPanelVisible = remember { mutableStateOf(false) }
    val plusPanelVisible = remember { mutableStateOf(false) }
    val stickerQuery = remember { mutableStateOf("") }
    val addStickerDialogVisible = remember { mutableStateOf(false) }
    val addStickerName = remember { mutableStateOf("") }
    val addStickerKeyword = remember { mutableStateOf("") }
    val addStickerSelection = remember { mutableStateOf<LocalStickerImageSelection?>(null) }
    val activeVoiceRecorder = remember { mutableStateOf<AndroidVoiceRecorderSession?>(null) }
    val voiceRecordingStartedAtMillis = remember { mutableLongStateOf(0L) }
    val voiceRecordingElapsedSeconds = remember { mutableIntStateOf(0) }

    LaunchedEffect(chatId) {
        viewModel.start(chatId)
        viewModel.updateComposerText(messageInput.value)
    }
    LaunchedEffect(authViewModel) {
        authViewModel.refreshCurrentUser(false)
    }
    LaunchedEffect(viewModel, chatId) {
        viewModel.events.collect(
            ChatDetailEventCollector(
                chatId = chatId,
                viewModel = viewModel,
                context = context,
                hapticView = view,
                messageInput = messageInput,
                pendingQuoteClearMessageId = pendingQuoteClearMessageId,
                errorMessage = errorMessage,
                quotedMessage = quotedMessage,
                imageChoiceDialog = imageChoiceDialog,
                candyInsufficientPrompt = candyInsufficientPrompt,
                membershipGuidePrompt = membershipGuidePrompt
            )
        )
    }
    // The result of a voice call that just ended: told once, then the balances and the summary
    // message are reloaded and the result is consumed.
    LaunchedEffect(voiceCallEndedEventId) {
        if (voiceCallEndedEventId == null) return@LaunchedEffect
        val charge = when {
            voiceCallEndedPaymentSource == "candy" && voiceCallEndedCandyCharged > 0 -> "，消耗 $voiceCallEndedCandyCharged 糖果"
            voiceCallEndedChargedSeconds > 0 -> "，使用通话时长 $voiceCallEndedChargedSeconds 秒，剩余 $voiceCallEndedBalanceSeconds 秒"
            else -> ""
        }
        Toast.makeText(context, "通话已结束，时长 $voiceCallEndedDurationSeconds 秒$charge", Toast.LENGTH_SHORT).show()
        onVoiceCallEndedConsumed()
        viewModel.refreshQuickCandyBalance()
        viewModel.refreshVoiceCallSecondsBalance()
        viewModel.reloadMessages()
    }
    DisposableEffect(Unit) {
        VoiceRecorderDisposeEffect(activeVoiceRecorder, voiceRecordingStartedAtMillis, voiceRecordingElapsedSeconds)
    }
    LaunchedEffect(activeVoiceRecorder.value) {
        while (activeVoiceRecorder.value != null) {
            voiceRecordingElapsedSeconds.intValue =
                ((System.currentTimeMillis() - voiceRecordingStartedAtMillis.longValue) / 1000).toInt()
            delay(500)
        }
    }

    val toast: (String) -> Unit = { text -> Toast.makeText(context, text, Toast.LENGTH_SHORT).show() }
    val photoPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(9)) { uris ->
        if (uris.isNotEmpty()) {
            isSendingChatPhotos.value = true
            scope.launch {
                val photos = withContext(Dispatchers.IO) { uris.mapNotNull { readLocalImageSelection(context, it) } }
                sendChatPhotos(context, viewModel, chatId, photos, isSendingChatPhotos, pendingManualSessionBreak)
            }
        }
    }
    val stickerImagePicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) {
            scope.launch {
                addStickerSelection.value = withContext(Dispatchers.IO) { readLocalImageSelection(context, uri) }
            }
        }
    }
    val startRecording = {
        val session = AndroidVoiceRecorderSession()
        if (session.start(context)) {
            voiceRecordingStartedAtMillis.longValue = System.currentTimeMillis()
            voiceRecordingElapsedSeconds.intValue = 0
            activeVoiceRecorder.value = session
        } else {
            toast("无法打开麦克风")
        }
    }
    val recordPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) startRecording() else toast("需要麦克风权限才能录音")
    }

    val sendText: (String) -> Unit = { raw ->
        val text = raw.trim()
        if (text.isNotEmpty()) {
            val quote = quotedMessage.value
            pendingQuoteClearMessageId.value = quote?.messageId
            errorMessage.value = null
            viewModel.sendMessage(
                chatId = chatId,
                text = text,
                extras = quote?.toExtras().orEmpty() + consumeManualSessionBreakExtra(pendingManualSessionBreak)
            )
            messageInput.value = ""
            ChatInputDraftStore.save(chatId, "")
            viewModel.updateComposerText("")
        }
    }
    val onTextChange: (String) -> Unit = { text ->
        messageInput.value = text
        ChatInputDraftStore.save(chatId, text)
        viewModel.updateComposerText(text)
    }
    val characterName = summary?.character_name.orEmpty()
    val onQuote: (Message) -> Unit = { message ->
        quotedMessage.value = QuotedMessage(
            messageId = message.id,
            senderName = if (message.role == "user") "我" else characterName.ifBlank { "TA" },
            content = message.content
        )
    }
    val closePanels = {
        stickerPanelVisible.value = false
        plusPanelVisible.value = false
    }

    Column(modifier = Modifier.fillMaxSize().background(AppTheme.colors.background).imePadding()) {
        ChatDetailScreenLambda149(
            summary ?: ChatItem(id = chatId),
            AppFeatureFlags.voiceFeatureEnabled && AppFeatureFlags.voiceCallEntryEnabled,
            availability,
            AppFeatureFlags.weChatBindingEntryEnabled,
            AppFeatureFlags.phoneInspectEnabled,
            isReplying,
            phoneDoor,
            { onBack() },
            { summary?.let { onOpenCharacterMoments(it.character_uid, it.character_name, it.character_avatar) } },
            {
                scope.launch {
                    VoiceCallEntryCheck(
                        viewModel, chatId, context, chatSummaryState, showMissingVoiceForCallDialog,
                        showVoiceCallEntrySheet, quickCandyRechargeState
                    ).execute()
                }
            },
            { onOpenPhone() },
            {
                scope.launch {
                    WeChatBindingGate(
                        authViewModel, onOpenWeChatBinding, summary ?: ChatItem(id = chatId), onOpenWeChatAccessMembership
                    ).execute()
                }
            },
            { onOpenChatSettings() },
            0,
            0,
            0
        ).invoke(currentComposer, 0)

        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
            ChatDetailScreenLambda127(
                characterName,
                messages,
                summary?.character_avatar.orEmpty(),
                currentUser?.avatarUrl.orEmpty(),
                chatSettings?.pokeReceiveSuffix.normalizePokeSuffix(),
                stickerLibrary,
                candyEntryEnabled,
                isReplying,
                !isVip,
                youthState.isEnabled,
                imageAccessLoadingIds,
                innerOSUnlockLoadingIds,
                collapsedInnerOSMessageIds,
                hasMoreOlder,
                regenerationDividerAnchorId.orEmpty(),
                isLoadingOlder,
                isLoadingMessages,
                chatId,
                { viewModel.onImageClick(it as Message) },
                { summary?.let { onOpenRoleDetail(it.character_uid) } },
                { viewModel.onVoiceTranscriptRefresh(it as Message) },
                { viewModel.loadOlderMessages() },
                { viewModel.onInnerOSClick(chatId, it as Message) },
                { viewModel.toggleInnerOSCollapse(it as Message) },
                phoneDoorbell,
                { onOpenPhone() },
                { phoneViewModel.onDoorbellImpression(chatId) },
                { url -> onOpenLegalWebView("链接", url as String) },
                { message, _ -> viewModel.chargeVoicePlayback(chatId, message as Message) },
                { message, error -> viewModel.refundVoicePlayback(chatId, message as Message, error as Throwable) },
                { viewModel.onTransferClick(chatId, it as Message) },
                { viewModel.retryDelivery(chatId, it as Message) },
                { viewModel.pokeCharacter(chatId) },
                {
                    clipboard.setText(AnnotatedString((it as Message).content))
                    toast("已复制")
                },
                { onQuote(it as Message) },
                { viewModel.regenerateMessage(chatId, it as Message) },
                { viewModel.deleteMessage(chatId, it as Message) },
                { closePanels() },
                0,
                0,
                0,
                0,
                0,
                0
            ).invoke(currentComposer, 0)
        }

        val onToggleVoiceMode: () -> Any? = {
            voiceMode.value = !voiceMode.value
            closePanels()
        }
        val onToggleStickerPanel: () -> Any? = {
            plusPanelVisible.value = false
            stickerPanelVisible.value = !stickerPanelVisible.value
        }
        val onTogglePlusPanel: () -> Any? = {
            stickerPanelVisible.value = false
            plusPanelVisible.value = !plusPanelVisible.value
        }
        val onStartRecording: () -> Any? = {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                startRecording()
            } else {
                recordPermission.launch(Manifest.permission.RECORD_AUDIO)
            }
        }
        val onCancelRecording: () -> Any? = {
            activeVoiceRecorder.value?.releaseAndDelete()
            activeVoiceRecorder.value = null
        }
        val onFinishRecording = {
            val recorder = activeVoiceRecorder.value
            activeVoiceRecorder.value = null
            val seconds = recorder?.durationSeconds ?: 0.0
            val file = recorder?.stop()
            when {
                file == null -> toast("录音失败，请重试")
                seconds < 1.0 -> {
                    file.delete()
                    toast("说话时间太短")
                }
                else -> viewModel.sendVoiceMessage(chatId, file, seconds)
            }
        }
        val onStickerClick: (Any?) -> Any? = { viewModel.sendSticker(chatId, it as StickerItem) }
        val onAddStickerClick: () -> Any? = {
            addStickerDialogVisible.value = true
            stickerImagePicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
        }
        val onConfirmAddSticker: () -> Any? = {
            addStickerSelection.value?.let { selection ->
                viewModel.addSticker(
                    addStickerName.value, addStickerKeyword.value, selection.fileName, selection.bytes, selection.mimeType
                ) {
                    addStickerDialogVisible.value = false
                    addStickerSelection.value = null
                    addStickerName.value = ""
                    addStickerKeyword.value = ""
                }
            }
        }
        val onDismissAddSticker: () -> Any? = {
            addStickerDialogVisible.value = false
            addStickerSelection.value = null
        }
        // The bar keeps its values in one composable; while the summary loads it runs through the
        // nullable holder (Lambda262), then through Lambda247.
        key(summary == null) {
            if (summary == null) {
                `ChatDetailScreenKt$$ExternalSyntheticLambda262`(
                    !isSendingChatPhotos.value, null, AppFeatureFlags.voiceFeatureEnabled, messageInput.value,
                    quotedMessage.value, errorMessage.value, voiceMode.value, activeVoiceRecorder.value != null,
                    stickerPanelVisible.value, plusPanelVisible.value, isSendingChatPhotos.value, false, stickerLibrary,
                    addStickerDialogVisible.value, stickerQuery.value, addStickerName.value, pendingManualSessionBreak.value,
                    voiceRecordingElapsedSeconds.intValue, addStickerKeyword.value, addStickerSelection.value?.fileName,
                    CHAT_INPUT_MAX_LENGTH, candyEntryEnabled,
                    onToggleVoiceMode, onToggleStickerPanel, onTogglePlusPanel, onStartRecording, onCancelRecording,
                    { text: Any? -> onTextChange(text as String) }, closePanels, { photoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                    { quotedMessage.value = null }, onStickerClick, onFinishRecording,
                    { q: Any? -> stickerQuery.value = q as String }, { n: Any? -> addStickerName.value = n as String },
                    { k: Any? -> addStickerKeyword.value = k as String }, onAddStickerClick, onConfirmAddSticker,
                    onDismissAddSticker, { s: Any? -> viewModel.removeSticker(s as StickerItem) },
                    { focused: Any? -> if (focused == true) closePanels() },
                    { pendingManualSessionBreak.value = !pendingManualSessionBreak.value },
                    { viewModel.pokeCharacter(chatId) },
                    { onOpenWallet("chat_quick_candy", false) },
                    { text: Any? -> sendText(text as String) },
                    Modifier, 0, 0, 0, 0, 0, 0, 0
                ).invoke(currentComposer, 0)
            } else {
                ChatDetailScreenLambda247(
                    !isSendingChatPhotos.value, availability, AppFeatureFlags.voiceFeatureEnabled,
                    messageInput.value, quotedMessage.value, errorMessage.value.orEmpty(), voiceMode.value,
                    activeVoiceRecorder.value != null, stickerPanelVisible.value, plusPanelVisible.value,
                    isSendingChatPhotos.value, availability != Availability.Available, stickerLibrary,
                    addStickerDialogVisible.value, stickerQuery.value, addStickerName.value, pendingManualSessionBreak.value,
                    voiceRecordingElapsedSeconds.intValue, addStickerKeyword.value,
                    addStickerSelection.value?.fileName.orEmpty(), CHAT_INPUT_MAX_LENGTH, candyEntryEnabled,
                    onToggleVoiceMode, onToggleStickerPanel, onTogglePlusPanel, onStartRecording, onCancelRecording,
                    { text -> onTextChange(text as String) }, closePanels, { photoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                    { quotedMessage.value = null }, onStickerClick, onFinishRecording,
                    { q -> stickerQuery.value = q as String }, { n -> addStickerName.value = n as String },
                    { k -> addStickerKeyword.value = k as String }, onAddStickerClick, onConfirmAddSticker,
                    onDismissAddSticker, { s -> viewModel.removeSticker(s as StickerItem) },
                    { focused -> if (focused == true) closePanels() },
                    { pendingManualSessionBreak.value = !pendingManualSessionBreak.value },
                    { viewModel.pokeCharacter(chatId) },
                    { onOpenWallet("chat_quick_candy", false) },
                    { text -> sendText(text as String) },
                    Modifier, 0, 0, 0, 0, 0, 0, 0
                ).invoke(currentComposer, 0)
            }
        }
    }

    // The prompts, each through the dialog holder (Lambda271).
    val balance = quickCandyRechargeState.value.balance
    imageChoiceDialog.value?.let { (messageId, cost) ->
        `ChatDetailScreenKt$$ExternalSyntheticLambda271`(
            balance, false, "查看付费图片", "查看这张图片需要 $cost 糖果", "使用糖果查看",
            { imageChoiceDialog.value = null },
            {
                imageChoiceDialog.value = null
                viewModel.accessImage(chatId, messageId, "candy")
            },
            { imageChoiceDialog.value = null },
            0, 0
        ).invoke(currentComposer, 0)
    }
    candyInsufficientPrompt.value?.let { prompt ->
        `ChatDetailScreenKt$$ExternalSyntheticLambda271`(
            prompt.balance, false, "糖果不足", "当前糖果不足以完成此操作，充值后再试吧", "去充值",
            { candyInsufficientPrompt.value = null },
            {
                candyInsufficientPrompt.value = null
                onOpenWallet(prompt.source.source, prompt.source.opensVoiceCallWallet)
            },
            { candyInsufficientPrompt.value = null },
            0, 0
        ).invoke(currentComposer, 0)
    }
    membershipGuidePrompt.value?.let { guide ->
        `ChatDetailScreenKt$$ExternalSyntheticLambda271`(
            -1, false, guide.title.ifBlank { "开通会员" }, guide.message.ifBlank { "开通会员，继续畅聊" },
            guide.buttonText.ifBlank { "开通会员" },
            { membershipGuidePrompt.value = null },
            {
                membershipGuidePrompt.value = null
                onOpenSubscription(guide.source)
            },
            { membershipGuidePrompt.value = null },
            0, 0
        ).invoke(currentComposer, 0)
    }
    if (showMissingVoiceForCallDialog.value) {
        `ChatDetailScreenKt$$ExternalSyntheticLambda271`(
            -1, false, "还没有设置音色", "请先在聊天设置中为TA选择音色，再发起语音通话", "去设置",
            { showMissingVoiceForCallDialog.value = false },
            {
                showMissingVoiceForCallDialog.value = false
                onOpenChatSettings()
            },
            { showMissingVoiceForCallDialog.value = false },
            0, 0
        ).invoke(currentComposer, 0)
    }
    if (showVoiceCallEntrySheet.value) {
        val seconds = quickCandyRechargeState.value.voiceCallSecondsBalance
        `ChatDetailScreenKt$$ExternalSyntheticLambda271`(
            balance, false, "语音通话", "剩余通话时长 $seconds 秒，用完后按糖果计费", "开始通话",
            { showVoiceCallEntrySheet.value = false },
            {
                scope.launch {
                    VoiceCallEntryAction(
                        viewModel, chatId, context, onOpenVoiceCall, isVip, showVoiceCallEntrySheet,
                        chatSummaryState, showMissingVoiceForCallDialog, quickCandyRechargeState
                    ).execute()
                }
            },
            { showVoiceCallEntrySheet.value = false },
            0, 0
        ).invoke(currentComposer, 0)
    }
}
