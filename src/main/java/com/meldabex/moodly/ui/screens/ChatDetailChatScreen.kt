/*
 * Hosts the chat screen as plain functions on ChatDetailScreen that take an explicit Composer and
 * run their Compose content through runWithComposer. chatDetailScreen gathers flows from the chat,
 * auth, phone and youth-mode view models and keeps the screen's local UI state in remembered
 * holders. It builds the header, message list and bottom bar by constructing holder objects and
 * invoking them with currentComposer. The bottom bar goes from ChatBottomBarContent to
 * chatBottomBar, which fills in null values and builds BottomInputBarContent. chatInputRow and
 * chatPromptDialog draw the input row and the prompts. Callbacks cross these boundaries as untyped
 * functions, so each receiver casts its arguments back to Message, String or Boolean.
 */
package com.meldabex.moodly.ui.screens


import android.Manifest
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia
import androidx.compose.foundation.layout.*
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.*
import androidx.compose.ui.text.AnnotatedString
import androidx.hilt.navigation.compose.hiltViewModel
import com.meldabex.moodly.config.AppFeatureFlags
import com.meldabex.moodly.data.model.*
import com.meldabex.moodly.ui.auth.AuthViewModel
import com.meldabex.moodly.ui.chat.ChatDetailViewModel
import com.meldabex.moodly.ui.chat.components.Availability
import com.meldabex.moodly.ui.chat.normalizePokeSuffix
import com.meldabex.moodly.ui.components.AppBackButton
import com.meldabex.moodly.ui.membership.isVipEntitlementActive
import com.meldabex.moodly.ui.phone.PhoneViewModel
import com.meldabex.moodly.ui.youth.YouthModeViewModel
import kotlinx.coroutines.*

/** Runs [content] with the composer a holder passes on. */
@Suppress("UNCHECKED_CAST")
internal fun runWithComposer(composer: Composer, content: @Composable () -> Unit): Any? {
    (content as (Composer, Int) -> Unit)(composer, 1)
    // The holders' invoke methods return Any?, so Unit is returned once content has run in the
    // given composer.
    return Unit
}

/** The targets of the chat screen's holders: the screen, its bottom bar, input row and prompt dialog. */
@Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
object ChatDetailScreen {

    /**
     * The chat with one character (chat_detail/{chatId}). Its parts run through their holders: header
     * (ChatHeaderContent), list (MessageListContent), bottom bar (ChatBottomBarContent) and prompts
     * (ChatPromptDialogContent). voiceCallEnded* is an ended call's result.
     */
    @JvmStatic
    fun chatDetailScreen(
        chatId: String?, onBack: Function0<*>?, onOpenChatSettings: Function0<*>?, onOpenRoleDetail: Function1<*, *>?,
        onOpenWeChatBinding: Function3<*, *, *, *>?, onOpenWeChatAccessMembership: Function3<*, *, *, *>?,
        onOpenVoiceCall: Function4<*, *, *, *, *>?, onOpenWallet: Function2<*, *, *>?,
        onOpenSubscription: Function1<*, *>?, onOpenPhone: Function0<*>?, onOpenLegalWebView: Function2<*, *, *>?,
        onOpenCharacterMoments: Function3<*, *, *, *>?, voiceCallEndedPaymentSource: String?,
        voiceCallEndedBalanceSeconds: Int, voiceCallEndedCandyCharged: Int, voiceCallEndedChargedSeconds: Int,
        voiceCallEndedDurationSeconds: Int, voiceCallEndedEventId: String?, onVoiceCallEndedConsumed: Function0<*>?,
        viewModel: ChatDetailViewModel?, authViewModel: AuthViewModel?, phoneViewModel: PhoneViewModel?, changed: Int,
        changed1: Int, changed2: Int, default: Int, composer: Composer, changedByCaller: Int
    ): Any? = runWithComposer(composer) {
        // A null or blank chatId shows only a back button and a message. It returns before any
        // view model is obtained or any effect starts.
        if (chatId.isNullOrBlank()) {
            AppBackButton(onBack = { onBack?.invoke() })
            return@runWithComposer Text("聊天不存在")
        }
        // Passed-in view models win, and a null argument falls back to a Hilt-provided one.
        val viewModel = viewModel ?: hiltViewModel<ChatDetailViewModel>()
        val authViewModel = authViewModel ?: hiltViewModel<AuthViewModel>()
        val phoneViewModel = phoneViewModel ?: hiltViewModel<PhoneViewModel>()
        // Cast once here, because the wallet callback is called with a source string and a flag,
        // both from the bottom bar and from the candy prompt.
        val onOpenWallet = onOpenWallet as (Any?, Any?) -> Any?
        val context = LocalContext.current
        val view = LocalView.current
        val clipboard = LocalClipboardManager.current
        // The scope is tied to this composition, so the photo sends, voice-call checks and picker
        // reads launched from it are cancelled when the screen leaves.
        val scope = rememberCoroutineScope { Dispatchers.Main }
        val youthModeViewModel: YouthModeViewModel = hiltViewModel()
        val chatSummaryState = viewModel.chatSummary.collectAsState()
        val quickCandyRechargeState = viewModel.quickCandyRecharge.collectAsState()
        val summary = chatSummaryState.value
        val messages by viewModel.messages.collectAsState()
        val isReplying by viewModel.isReplying.collectAsState()
        val stickerLibrary by viewModel.stickerLibrary.collectAsState()
        val currentUser by authViewModel.currentUser.collectAsState()
        // VIP status combines the user's flag with the expiry time, and is false while no user is
        // loaded.
        val isVip = isVipEntitlementActive(currentUser?.isVip == true, currentUser?.vipExpireAt)
        // remember has no keys, so the hour-based availability is computed at first composition
        // and kept while the screen stays.
        val availability = remember { Availability.atHour() }

        // Keyed on chatId, so opening another chat reloads that chat's saved draft instead of
        // keeping the old text.
        val messageInput = remember(chatId) { mutableStateOf(ChatInputDraftStore.load(chatId)) }
        // Shared with the event collector, which receives this same state object.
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
        // Names the open panel: "sticker", "plus", or "" for none.
        val panel = remember { mutableStateOf("") }
        val stickerQuery = remember { mutableStateOf("") }
        val addStickerDialogVisible = remember { mutableStateOf(false) }
        val addStickerName = remember { mutableStateOf("") }
        val addStickerKeyword = remember { mutableStateOf("") }
        val addStickerSelection = remember { mutableStateOf<LocalStickerImageSelection?>(null) }
        val activeVoiceRecorder = remember { mutableStateOf<AndroidVoiceRecorderSession?>(null) }
        // Together with the elapsed seconds below, this feeds the recording timer effect.
        val recordingStartedAtMillis = remember { mutableLongStateOf(0L) }
        val recordingElapsedSeconds = remember { mutableIntStateOf(0) }

        // When the chat changes, the view model is started first. Then the restored draft is
        // pushed to it, and then the current user is refreshed.
        LaunchedEffect(chatId) {
            viewModel.start(chatId)
            viewModel.updateComposerText(messageInput.value)
            authViewModel.refreshCurrentUser(false)
        }
        // Keyed on both the view model and chatId, so collection restarts with a fresh collector
        // when either changes. The collector gets the state holders it updates.
        LaunchedEffect(viewModel, chatId) {
            viewModel.events.collect(
                ChatDetailEventCollector(
                    chatId, viewModel, context, view, messageInput, pendingQuoteClearMessageId, errorMessage,
                    quotedMessage, imageChoiceDialog, candyInsufficientPrompt, membershipGuidePrompt
                )
            )
        }
        // A short Android toast for one-line feedback from the callbacks below.
        val toast: (String) -> Unit = { text -> Toast.makeText(context, text, Toast.LENGTH_SHORT).show() }
        // An ended voice call's result: told once, then the balances and the summary message are reloaded.
        LaunchedEffect(voiceCallEndedEventId) {
            // A null id means no call has ended. Because the effect is keyed on the id, each new
            // id produces one toast.
            if (voiceCallEndedEventId == null) return@LaunchedEffect
            // Candy charging takes precedence. A candy call with 30 charged shows the candy text,
            // while a call with 120 charged seconds and a remaining balance shows the seconds text
            // instead. With neither, no charge text is added.
            val charge = when {
                voiceCallEndedPaymentSource == "candy" && voiceCallEndedCandyCharged > 0 -> "，消耗 $voiceCallEndedCandyCharged 糖果"
                voiceCallEndedChargedSeconds > 0 -> "，使用通话时长 $voiceCallEndedChargedSeconds 秒，剩余 $voiceCallEndedBalanceSeconds 秒"
                else -> ""
            }
            toast("通话已结束，时长 $voiceCallEndedDurationSeconds 秒$charge")
            // The event is reported consumed before the balance and messages reload.
            onVoiceCallEndedConsumed?.invoke()
            viewModel.refreshQuickCandyBalance()
            viewModel.reloadMessages()
        }
        // DisposableEffect needs its block to end in a disposal result, and
        // VoiceRecorderDisposeEffect, built from the recorder and timer states, is that result. It
        // runs when the screen leaves composition.
        DisposableEffect(Unit) { VoiceRecorderDisposeEffect(activeVoiceRecorder, recordingStartedAtMillis, recordingElapsedSeconds) }
        // Keyed on the recorder, so a new session restarts the loop and clearing it ends the loop.
        // Polling every 500 ms gives whole seconds: 2,700 ms after start shows 2.
        LaunchedEffect(activeVoiceRecorder.value) {
            while (activeVoiceRecorder.value != null) {
                recordingElapsedSeconds.intValue = ((System.currentTimeMillis() - recordingStartedAtMillis.longValue) / 1000).toInt()
                delay(500)
            }
        }

        // At most nine images can be picked, and an empty result from a cancel does nothing. The
        // sending flag is set before the images are read, which disables sending. Reading runs on
        // IO, and images that fail to read are dropped by mapNotNull.
        val photoPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(9)) { uris ->
            if (uris.isNotEmpty()) {
                isSendingChatPhotos.value = true
                scope.launch {
                    val photos = withContext(Dispatchers.IO) { uris.mapNotNull { readLocalImageSelection(context, it) } }
                    sendChatPhotos(context, viewModel, chatId, photos, isSendingChatPhotos, pendingManualSessionBreak)
                }
            }
        }
        // A cancel yields a null uri and leaves the selection as it was. Otherwise the image is
        // read off the main thread into addStickerSelection.
        val stickerImagePicker = rememberLauncherForActivityResult(PickVisualMedia()) { uri ->
            if (uri != null) scope.launch { addStickerSelection.value = withContext(Dispatchers.IO) { readLocalImageSelection(context, uri) } }
        }
        // The start time is stored only when the session starts. Setting activeVoiceRecorder then
        // starts the timer effect and switches the row to recording controls.
        val startRecording = {
            val session = AndroidVoiceRecorderSession()
            if (session.start(context)) {
                recordingStartedAtMillis.longValue = System.currentTimeMillis()
                activeVoiceRecorder.value = session
            } else {
                toast("无法打开麦克风")
            }
        }
        // The microphone permission is asked on each start tap, and recording begins only when it
        // is granted.
        val recordPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) startRecording() else toast("需要麦克风权限才能录音")
        }
        // An empty string means no panel is open.
        val closePanels = { panel.value = "" }
        // Each edit updates three places in order: the visible state, the per-chat draft store and
        // the view model's composer text.
        val onTextChange = { text: Any? ->
            messageInput.value = text as String
            ChatInputDraftStore.save(chatId, text)
            viewModel.updateComposerText(text)
        }
        // Empty until the summary loads. The quote sender falls back to "TA" while this is blank.
        val characterName = summary?.character_name.orEmpty()

        // imePadding keeps the bottom bar above the soft keyboard.
        Column(modifier = Modifier.fillMaxSize().imePadding()) {
            val phoneDoor by phoneViewModel.door.collectAsState()
            // The arguments are positional. The voice-call entry is offered only when both voice
            // flags are on, and the header uses a bare ChatItem with just the id until the summary
            // loads.
            ChatHeaderContent(
                summary ?: ChatItem(id = chatId),
                AppFeatureFlags.voiceFeatureEnabled && AppFeatureFlags.voiceCallEntryEnabled,
                availability,
                AppFeatureFlags.weChatBindingEntryEnabled,
                AppFeatureFlags.phoneInspectEnabled,
                isReplying,
                phoneDoor,
                { onBack?.invoke() },
                { summary?.let { (onOpenCharacterMoments as (Any?, Any?, Any?) -> Any?)(it.character_uid, it.character_name, it.character_avatar) } },
                {
                    // The voice-call check runs as a coroutine and may open the missing-voice
                    // dialog or the call entry sheet through the states passed to it.
                    scope.launch {
                        VoiceCallEntryCheck(
                            viewModel, chatId, context, chatSummaryState, showMissingVoiceForCallDialog,
                            showVoiceCallEntrySheet, quickCandyRechargeState
                        ).execute()
                    }
                },
                { onOpenPhone?.invoke() },
                {
                    // The WeChat gate gets both routes, binding and membership, as callbacks, and
                    // chooses between them with the auth view model.
                    scope.launch {
                        WeChatBindingGate(
                            authViewModel, { id, name, avatar -> (onOpenWeChatBinding as (Any?, Any?, Any?) -> Any?)(id, name, avatar) }, summary ?: ChatItem(id = chatId),
                            { id, name, avatar -> (onOpenWeChatAccessMembership as (Any?, Any?, Any?) -> Any?)(id, name, avatar) }
                        ).execute()
                    }
                },
                { onOpenChatSettings?.invoke() },
                0, 0, 0
            ).invoke(currentComposer, 0)

            // weight(1f) gives the message list all the height left between the header and the
            // bottom bar.
            Box(modifier = Modifier.weight(1f)) {
                val chatSettings by viewModel.chatSettings.collectAsState()
                val youthState by youthModeViewModel.uiState.collectAsState()
                val phoneDoorbell by phoneViewModel.doorbell.collectAsState()
                val regenerationDividerAnchorId by viewModel.regenerationDividerAnchorId.collectAsState()
                // The arguments are positional and untyped. Each callback casts its argument back
                // to Message, and the order must match MessageListContent's constructor.
                MessageListContent(
                    characterName, messages, summary?.character_avatar.orEmpty(), currentUser?.avatarUrl.orEmpty(),
                    chatSettings?.pokeReceiveSuffix.normalizePokeSuffix(), stickerLibrary, AppFeatureFlags.candyEntryEnabled,
                    isReplying, !isVip, youthState.isEnabled, viewModel.imageAccessLoadingIds.collectAsState().value,
                    viewModel.innerOSUnlockLoadingIds.collectAsState().value, viewModel.collapsedInnerOSMessageIds.collectAsState().value,
                    viewModel.hasMoreOlder.collectAsState().value, regenerationDividerAnchorId.orEmpty(),
                    viewModel.isLoadingOlder.collectAsState().value, viewModel.isLoadingMessages.collectAsState().value, chatId,
                    { viewModel.onImageClick(it as Message) },
                    { summary?.let { (onOpenRoleDetail as (Any?) -> Any?)(it.character_uid) } },
                    { viewModel.onVoiceTranscriptRefresh(it as Message) },
                    { viewModel.loadOlderMessages() },
                    { viewModel.onInnerOSClick(chatId, it as Message) },
                    { viewModel.toggleInnerOSCollapse(it as Message) },
                    phoneDoorbell,
                    { onOpenPhone?.invoke() },
                    { phoneViewModel.onDoorbellImpression(chatId) },
                    { url -> (onOpenLegalWebView as (Any?, Any?) -> Any?)("链接", url) },
                    { message, _ -> viewModel.chargeVoicePlayback(chatId, message as Message) },
                    { message, error -> viewModel.refundVoicePlayback(chatId, message as Message, error as Throwable) },
                    { viewModel.onTransferClick(chatId, it as Message) },
                    {},
                    { viewModel.pokeCharacter(chatId) },
                    {
                        // Copies the message's raw content text to the clipboard, then confirms
                        // with a toast.
                        clipboard.setText(AnnotatedString((it as Message).content))
                        toast("已复制")
                    },
                    {
                        val message = it as Message
                        // The user's own messages are quoted as "我". Other messages use the
                        // character's name, or "TA" while that is blank.
                        val sender = if (message.role == "user") "我" else characterName.ifBlank { "TA" }
                        quotedMessage.value = QuotedMessage(message.id, sender, message.content)
                    },
                    { viewModel.regenerateMessage(chatId, it as Message) },
                    { viewModel.deleteMessage(chatId, it as Message) },
                    closePanels,
                    0, 0, 0, 0, 0, 0
                ).invoke(currentComposer, 0)
            }

            // Sending is disabled while photos are being sent. The availability hint shows
            // whenever availability is not Available, input is capped at 500 characters, and a
            // missing sticker image passes null, which chatBottomBar turns into "".
            ChatBottomBarContent(
                !isSendingChatPhotos.value, availability, AppFeatureFlags.voiceFeatureEnabled, messageInput.value,
                quotedMessage.value, errorMessage.value, voiceMode.value, activeVoiceRecorder.value != null,
                panel.value == "sticker", panel.value == "plus", isSendingChatPhotos.value, availability != Availability.Available,
                stickerLibrary, addStickerDialogVisible.value, stickerQuery.value, addStickerName.value,
                pendingManualSessionBreak.value, recordingElapsedSeconds.intValue, addStickerKeyword.value,
                addStickerSelection.value?.fileName, 500, AppFeatureFlags.candyEntryEnabled,
                {
                    // Entering or leaving voice mode also closes any open panel.
                    voiceMode.value = !voiceMode.value
                    closePanels()
                },
                { panel.value = if (panel.value == "sticker") "" else "sticker" },
                { panel.value = if (panel.value == "plus") "" else "plus" },
                { recordPermission.launch(Manifest.permission.RECORD_AUDIO) },
                {
                    // Cancelling releases the session and deletes its file. Clearing the state
                    // then ends the timer loop.
                    activeVoiceRecorder.value?.releaseAndDelete()
                    activeVoiceRecorder.value = null
                },
                onTextChange,
                closePanels,
                { photoPicker.launch(PickVisualMediaRequest(PickVisualMedia.ImageOnly)) },
                { quotedMessage.value = null },
                { sticker: Any? -> viewModel.sendSticker(chatId, sticker as StickerItem) },
                {
                    // The state is cleared before stop so the timer loop ends. The duration is
                    // read before stop() returns the file.
                    val recorder = activeVoiceRecorder.value
                    activeVoiceRecorder.value = null
                    val seconds = recorder?.durationSeconds ?: 0.0
                    val file = recorder?.stop()
                    // A null file means the recording failed. Under one second, the file is
                    // deleted and not sent: 0.6 s is dropped, while 1.4 s goes to
                    // sendVoiceMessage.
                    when {
                        file == null -> toast("录音失败，请重试")
                        seconds < 1.0 -> {
                            file.delete()
                            toast("说话时间太短")
                        }
                        else -> viewModel.sendVoiceMessage(chatId, file, seconds)
                    }
                },
                { query: Any? -> stickerQuery.value = query as String },
                { name: Any? -> addStickerName.value = name as String },
                { keyword: Any? -> addStickerKeyword.value = keyword as String },
                {
                    // The dialog opens at once, and the picked image arrives later through
                    // stickerImagePicker.
                    addStickerDialogVisible.value = true
                    stickerImagePicker.launch(PickVisualMediaRequest(PickVisualMedia.ImageOnly))
                },
                {
                    // Confirm does nothing until an image is selected. The dialog fields are reset
                    // only in the completion callback given to addSticker.
                    addStickerSelection.value?.let { selection ->
                        viewModel.addSticker(addStickerName.value, addStickerKeyword.value, selection.fileName, selection.bytes, selection.mimeType) {
                            addStickerDialogVisible.value = false
                            addStickerSelection.value = null
                            addStickerName.value = ""
                            addStickerKeyword.value = ""
                        }
                    }
                },
                {
                    // Dismissing clears the picked image but keeps the typed name and keyword.
                    addStickerDialogVisible.value = false
                    addStickerSelection.value = null
                },
                {},
                { focused: Any? -> if (focused == true) closePanels() },
                { pendingManualSessionBreak.value = !pendingManualSessionBreak.value },
                { viewModel.pokeCharacter(chatId) },
                { onOpenWallet("chat_quick_candy", false) },
                { raw: Any? ->
                    val text = (raw as String).trim()
                    // The text is trimmed, and whitespace-only input sends nothing and stays in
                    // the field.
                    if (text.isNotEmpty()) {
                        val quote = quotedMessage.value
                        // The quoted message id is recorded for the event collector, which shares
                        // this state, before the send starts.
                        pendingQuoteClearMessageId.value = quote?.messageId
                        errorMessage.value = null
                        // The extras combine the quote's fields, if any, with the manual
                        // session-break extra built from the pending-break state.
                        viewModel.sendMessage(
                            chatId, text, extras = quote?.toExtras().orEmpty() + consumeManualSessionBreakExtra(pendingManualSessionBreak)
                        )
                        // Clearing goes through onTextChange so the draft store and view model are
                        // emptied too.
                        onTextChange("")
                    }
                },
                Modifier, 0, 0, 0, 0, 0, 0, 0
            ).invoke(currentComposer, 0)
        }

        // The prompts, each through the dialog holder (ChatPromptDialogContent).
        @Composable
        fun Prompt(amount: Int, title: String, text: String, confirm: String, close: () -> Unit, onConfirm: () -> Unit) {
            // Confirm closes the prompt before running its action. loading is false, so confirm
            // stays enabled, and "取消" only closes the prompt.
            ChatPromptDialogContent(
                amount, false, title, text, confirm, close, {
                    close()
                    onConfirm()
                }, close, 0, 0
            ).invoke(currentComposer, 0)
        }
        // The quick-recharge balance is shown in the image and voice-call prompts.
        val balance = quickCandyRechargeState.value.balance
        // The pair holds the message id and the candy cost of viewing that image.
        imageChoiceDialog.value?.let { (messageId, cost) ->
            Prompt(balance, "查看付费图片", "查看这张图片需要 $cost 糖果", "使用糖果查看", { imageChoiceDialog.value = null }) {
                viewModel.accessImage(chatId, messageId, "candy")
            }
        }
        candyInsufficientPrompt.value?.let { prompt ->
            Prompt(prompt.balance, "糖果不足", "当前糖果不足以完成此操作，充值后再试吧", "去充值", { candyInsufficientPrompt.value = null }) {
                // Opens the wallet with the source and wallet flag carried by the prompt.
                onOpenWallet(prompt.source.source, prompt.source.opensVoiceCallWallet)
            }
        }
        // Passing -1 hides the balance line. Blank server texts fall back to the default
        // membership wording.
        membershipGuidePrompt.value?.let { guide ->
            Prompt(-1, guide.title.ifBlank { "开通会员" }, guide.message.ifBlank { "开通会员，继续畅聊" }, guide.buttonText.ifBlank { "开通会员" },
                { membershipGuidePrompt.value = null }) { (onOpenSubscription as (Any?) -> Any?)(guide.source) }
        }
        // Confirming leads to chat settings, where a voice can be chosen.
        if (showMissingVoiceForCallDialog.value) {
            Prompt(-1, "还没有设置音色", "请先在聊天设置中为TA选择音色，再发起语音通话", "去设置",
                { showMissingVoiceForCallDialog.value = false }) { onOpenChatSettings?.invoke() }
        }
        if (showVoiceCallEntrySheet.value) {
            // Remaining call seconds from the quick-recharge state, shown alongside the candy
            // balance.
            val seconds = quickCandyRechargeState.value.voiceCallSecondsBalance
            Prompt(balance, "语音通话", "剩余通话时长 $seconds 秒，用完后按糖果计费", "开始通话", { showVoiceCallEntrySheet.value = false }) {
                scope.launch {
                    // The call check runs again on confirm. The holder gets the sheet and
                    // missing-voice states, so it can reopen either one.
                    VoiceCallEntryAction(
                        viewModel, chatId, context, { name, avatar, candy, vip -> (onOpenVoiceCall as (Any?, Any?, Any?, Any?) -> Any?)(name, avatar, candy, vip) }, isVip,
                        showVoiceCallEntrySheet, chatSummaryState, showMissingVoiceForCallDialog, quickCandyRechargeState
                    ).execute()
                }
            }
        }
    }

    /** The bottom bar with nullable values: it runs the bar's holder, BottomInputBarContent. */
    @JvmStatic
    fun chatBottomBar(
        canSend: Boolean, availability: Availability?, voiceFeatureEnabled: Boolean, text: String?,
        quoted: QuotedMessage?, errorMessage: String?, voiceMode: Boolean, isRecording: Boolean,
        stickerPanelVisible: Boolean, plusPanelVisible: Boolean, isSendingPhotos: Boolean,
        showAvailabilityHint: Boolean, stickerLibrary: StickerLibraryResponse?, addStickerDialogVisible: Boolean,
        stickerQuery: String?, addStickerName: String?, manualSessionBreakPending: Boolean, recordingSeconds: Int,
        addStickerKeyword: String?, addStickerImageLabel: String?, maxInputLength: Int, candyEntryEnabled: Boolean,
        onToggleVoiceMode: Function0<*>?, onToggleStickerPanel: Function0<*>?, onTogglePlusPanel: Function0<*>?,
        onStartRecording: Function0<*>?, onCancelRecording: Function0<*>?, onTextChange: Function1<*, *>?,
        onDismissPanels: Function0<*>?, onPickPhotos: Function0<*>?, onCancelQuote: Function0<*>?,
        onStickerClick: Function1<*, *>?, onFinishRecording: Function0<*>?, onStickerQueryChange: Function1<*, *>?,
        onAddStickerNameChange: Function1<*, *>?, onAddStickerKeywordChange: Function1<*, *>?,
        onAddStickerClick: Function0<*>?, onConfirmAddSticker: Function0<*>?, onDismissAddSticker: Function0<*>?,
        onRemoveSticker: Function1<*, *>?, onInputFocusChange: Function1<*, *>?, onToggleSessionBreak: Function0<*>?,
        onPoke: Function0<*>?, onOpenWallet: Function0<*>?, onSend: Function1<*, *>?, modifier: Modifier?,
        changed: Int, changed1: Int, changed2: Int, changed3: Int, changed4: Int, default: Int, default1: Int,
        composer: Composer, changedByCaller: Int
    ): Any? = BottomInputBarContent(
        canSend, availability ?: Availability.Available, voiceFeatureEnabled, text.orEmpty(), quoted,
        errorMessage.orEmpty(), voiceMode, isRecording, stickerPanelVisible, plusPanelVisible, isSendingPhotos,
        showAvailabilityHint, stickerLibrary, addStickerDialogVisible, stickerQuery.orEmpty(), addStickerName.orEmpty(),
        manualSessionBreakPending, recordingSeconds, addStickerKeyword.orEmpty(), addStickerImageLabel.orEmpty(),
        maxInputLength, candyEntryEnabled, onToggleVoiceMode.orNoop(), onToggleStickerPanel.orNoop(), onTogglePlusPanel.orNoop(),
        onStartRecording.orNoop(), onCancelRecording.orNoop(), onTextChange.orNoop(), onDismissPanels.orNoop(), onPickPhotos.orNoop(),
        onCancelQuote.orNoop(), onStickerClick.orNoop(), onFinishRecording.orNoop(), onStickerQueryChange.orNoop(),
        onAddStickerNameChange.orNoop(), onAddStickerKeywordChange.orNoop(), onAddStickerClick.orNoop(), onConfirmAddSticker.orNoop(),
        onDismissAddSticker.orNoop(), onRemoveSticker.orNoop(), onInputFocusChange.orNoop(), onToggleSessionBreak.orNoop(), onPoke.orNoop(),
        onOpenWallet.orNoop(), onSend.orNoop(), modifier ?: Modifier, changed, changed1, changed2, changed3, changed4, default,
        default1
    ).invoke(composer, changedByCaller)

    /** The input row: the text field with its sticker, "more" and send buttons, or the recording controls. */
    @JvmStatic
    fun chatInputRow(
        text: String?, enabled: Boolean, voiceFeatureEnabled: Boolean, voiceMode: Boolean, isRecording: Boolean,
        isSending: Boolean, recordingSeconds: Int, onTextChange: Function1<*, *>?, onSend: Function1<*, *>?,
        onToggleVoiceMode: Function0<*>?, onToggleStickerPanel: Function0<*>?, onTogglePlusPanel: Function0<*>?,
        onStartRecording: Function0<*>?, onCancelRecording: Function0<*>?, onFocusChange: Function1<*, *>?,
        maxLength: Int, onFinishRecording: Function0<*>?, modifier: Modifier?, changed: Int, changed1: Int,
        default: Int, composer: Composer, changedByCaller: Int
    ): Any? = runWithComposer(composer) {
        // A null text is treated as empty, and the checks below use this value.
        val value = text.orEmpty()
        Row(verticalAlignment = Alignment.CenterVertically, modifier = (modifier ?: Modifier).fillMaxWidth()) {
            if (voiceFeatureEnabled) {
                // The mode toggle is disabled while recording, so a recording cannot be left by
                // switching modes.
                TextButton(onClick = { onToggleVoiceMode?.invoke() }, enabled = !isRecording) { Text(if (voiceMode) "键盘" else "语音") }
            }
            // Recording controls appear only in voice mode while a session is active.
            if (voiceMode && isRecording) {
                Text("录音中 ${recordingSeconds}秒", modifier = Modifier.weight(1f))
                TextButton(onClick = { onCancelRecording?.invoke() }) { Text("取消") }
                Button(onClick = { onFinishRecording?.invoke() }) { Text("发送语音") }
            } else if (voiceMode) {
                // The start button follows enabled, which the bar derives from canSend.
                Button(onClick = { onStartRecording?.invoke() }, enabled = enabled, modifier = Modifier.weight(1f)) { Text("点击录音") }
            } else {
                OutlinedTextField(
                    value = value,
                    onValueChange = { if (it.length <= maxLength) onTextChange.orNoop()(it) },
                    placeholder = { Text("说点什么…") },
                    modifier = Modifier.weight(1f).onFocusChanged { onFocusChange.orNoop()(it.isFocused) }
                )
                TextButton(onClick = { onToggleStickerPanel?.invoke() }) { Text("表情") }
                // Blank text shows "更多" in place of send, so there is no send button for
                // whitespace-only input.
                if (value.isBlank()) {
                    TextButton(onClick = { onTogglePlusPanel?.invoke() }) { Text("更多") }
                } else {
                    // Sends the field's untrimmed value; trimming happens in the screen's onSend.
                    Button(onClick = { onSend.orNoop()(value) }, enabled = enabled && !isSending) { Text("发送") }
                }
            }
        }
    }

    /** A chat prompt: title, message, the candy balance when [amount] is not negative, confirm and "取消". */
    @JvmStatic
    fun chatPromptDialog(
        amount: Int, loading: Boolean, title: String?, message: String?, confirmText: String?,
        onDismiss: Function0<*>?, onConfirm: Function0<*>?, onSecondary: Function0<*>?, changed: Int, default: Int,
        composer: Composer, changedByCaller: Int
    ): Any? = runWithComposer(composer) {
        // Any amount of 0 or more adds a balance line, and a negative amount hides it. loading
        // disables confirm.
        AlertDialog(
            onDismissRequest = { onDismiss?.invoke() },
            title = { Text(title.orEmpty()) },
            text = { Text(message.orEmpty() + if (amount >= 0) "\n糖果余额：$amount" else "") },
            confirmButton = {
                TextButton(onClick = { onConfirm?.invoke() }, enabled = !loading) { Text(confirmText ?: "确定") }
            },
            dismissButton = { TextButton(onClick = { onSecondary?.invoke() }) { Text("取消") } }
        )
    }

    /**
     * A null callback becomes a lambda that does nothing.
     */
    private fun Function0<*>?.orNoop(): () -> Any? = this ?: {}

    /**
     * Function types are erased at runtime, so as? checks only that this is a Function1. Any
     * non-null one passes, and null becomes a no-op.
     */
    private fun Function1<*, *>?.orNoop(): (Any?) -> Any? = (this as? (Any?) -> Any?) ?: {}
}
