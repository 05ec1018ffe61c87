package com.meldabex.moodly.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.hilt.navigation.compose.hiltViewModel
import com.meldabex.moodly.data.model.StickerLibraryResponse
import com.meldabex.moodly.ui.auth.AuthViewModel
import com.meldabex.moodly.ui.chat.ChatDetailViewModel
import com.meldabex.moodly.ui.chat.components.Availability
import com.meldabex.moodly.ui.phone.PhoneViewModel

/**
 * The targets the ChatDetailScreenKt$$ExternalSyntheticLambda* holders call. Kotlin cannot name a
 * file facade, so this is an object of that name (the chat screen itself lives in
 * ChatDetailChatScreen.kt). Each target runs its part with the composer it is given.
 */
@Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
object ChatDetailScreenKt {

    /** Restart of ChatDetailScreen (Lambda266). */
    @JvmStatic
    fun `$r8$lambda$CIsdy_6vl3cC7j6FmHvikLT4AI4`(
        chatId: String?,
        onBack: Function0<*>?,
        onOpenChatSettings: Function0<*>?,
        onOpenRoleDetail: Function1<*, *>?,
        onOpenWeChatBinding: Function3<*, *, *, *>?,
        onOpenWeChatAccessMembership: Function3<*, *, *, *>?,
        onOpenVoiceCall: Function4<*, *, *, *, *>?,
        onOpenWallet: Function2<*, *, *>?,
        onOpenSubscription: Function1<*, *>?,
        onOpenPhone: Function0<*>?,
        onOpenLegalWebView: Function2<*, *, *>?,
        onOpenCharacterMoments: Function3<*, *, *, *>?,
        voiceCallEndedPaymentSource: String?,
        voiceCallEndedBalanceSeconds: Int,
        voiceCallEndedCandyCharged: Int,
        voiceCallEndedChargedSeconds: Int,
        voiceCallEndedDurationSeconds: Int,
        voiceCallEndedEventId: String?,
        onVoiceCallEndedConsumed: Function0<*>?,
        viewModel: ChatDetailViewModel?,
        authViewModel: AuthViewModel?,
        phoneViewModel: PhoneViewModel?,
        changed: Int,
        changed1: Int,
        changed2: Int,
        default: Int,
        composer: Composer,
        changedByCaller: Int
    ): Any? = runChatDetailScreen(
        chatId, onBack, onOpenChatSettings, onOpenRoleDetail, onOpenWeChatBinding, onOpenWeChatAccessMembership,
        onOpenVoiceCall, onOpenWallet, onOpenSubscription, onOpenPhone, onOpenLegalWebView, onOpenCharacterMoments,
        voiceCallEndedPaymentSource, voiceCallEndedBalanceSeconds, voiceCallEndedCandyCharged,
        voiceCallEndedChargedSeconds, voiceCallEndedDurationSeconds, voiceCallEndedEventId,
        onVoiceCallEndedConsumed, viewModel, authViewModel, phoneViewModel, composer
    )

    /** The same screen's restart on its early-return path (Lambda312: a chat without an id). */
    @JvmStatic
    fun `$r8$lambda$JyMFCyN2QeBtYKQfOpb4LmD6UsY`(
        chatId: String?,
        onBack: Function0<*>?,
        onOpenChatSettings: Function0<*>?,
        onOpenRoleDetail: Function1<*, *>?,
        onOpenWeChatBinding: Function3<*, *, *, *>?,
        onOpenWeChatAccessMembership: Function3<*, *, *, *>?,
        onOpenVoiceCall: Function4<*, *, *, *, *>?,
        onOpenWallet: Function2<*, *, *>?,
        onOpenSubscription: Function1<*, *>?,
        onOpenPhone: Function0<*>?,
        onOpenLegalWebView: Function2<*, *, *>?,
        onOpenCharacterMoments: Function3<*, *, *, *>?,
        voiceCallEndedPaymentSource: String?,
        voiceCallEndedBalanceSeconds: Int,
        voiceCallEndedCandyCharged: Int,
        voiceCallEndedChargedSeconds: Int,
        voiceCallEndedDurationSeconds: Int,
        voiceCallEndedEventId: String?,
        onVoiceCallEndedConsumed: Function0<*>?,
        viewModel: ChatDetailViewModel?,
        authViewModel: AuthViewModel?,
        phoneViewModel: PhoneViewModel?,
        changed: Int,
        changed1: Int,
        changed2: Int,
        default: Int,
        composer: Composer,
        changedByCaller: Int
    ): Any? = runChatDetailScreen(
        chatId, onBack, onOpenChatSettings, onOpenRoleDetail, onOpenWeChatBinding, onOpenWeChatAccessMembership,
        onOpenVoiceCall, onOpenWallet, onOpenSubscription, onOpenPhone, onOpenLegalWebView, onOpenCharacterMoments,
        voiceCallEndedPaymentSource, voiceCallEndedBalanceSeconds, voiceCallEndedCandyCharged,
        voiceCallEndedChargedSeconds, voiceCallEndedDurationSeconds, voiceCallEndedEventId,
        onVoiceCallEndedConsumed, viewModel, authViewModel, phoneViewModel, composer
    )

    private fun runChatDetailScreen(
        chatId: String?,
        onBack: Function0<*>?,
        onOpenChatSettings: Function0<*>?,
        onOpenRoleDetail: Function1<*, *>?,
        onOpenWeChatBinding: Function3<*, *, *, *>?,
        onOpenWeChatAccessMembership: Function3<*, *, *, *>?,
        onOpenVoiceCall: Function4<*, *, *, *, *>?,
        onOpenWallet: Function2<*, *, *>?,
        onOpenSubscription: Function1<*, *>?,
        onOpenPhone: Function0<*>?,
        onOpenLegalWebView: Function2<*, *, *>?,
        onOpenCharacterMoments: Function3<*, *, *, *>?,
        voiceCallEndedPaymentSource: String?,
        voiceCallEndedBalanceSeconds: Int,
        voiceCallEndedCandyCharged: Int,
        voiceCallEndedChargedSeconds: Int,
        voiceCallEndedDurationSeconds: Int,
        voiceCallEndedEventId: String?,
        onVoiceCallEndedConsumed: Function0<*>?,
        viewModel: ChatDetailViewModel?,
        authViewModel: AuthViewModel?,
        phoneViewModel: PhoneViewModel?,
        composer: Composer
    ): Any? {
        val content: @Composable () -> Unit = {
            ChatDetailScreen(
                chatId = chatId.orEmpty(),
                onBack = { onBack?.invoke() },
                onOpenChatSettings = { onOpenChatSettings?.invoke() },
                onOpenRoleDetail = { roleId -> (onOpenRoleDetail as? (Any?) -> Any?)?.invoke(roleId) },
                onOpenWeChatBinding = { id, name, avatar ->
                    (onOpenWeChatBinding as? (Any?, Any?, Any?) -> Any?)?.invoke(id, name, avatar)
                },
                onOpenWeChatAccessMembership = { id, name, avatar ->
                    (onOpenWeChatAccessMembership as? (Any?, Any?, Any?) -> Any?)?.invoke(id, name, avatar)
                },
                onOpenVoiceCall = { name, avatar, balance, isVip ->
                    (onOpenVoiceCall as? (Any?, Any?, Any?, Any?) -> Any?)?.invoke(name, avatar, balance, isVip)
                },
                onOpenWallet = { source, voiceCall -> (onOpenWallet as? (Any?, Any?) -> Any?)?.invoke(source, voiceCall) },
                onOpenSubscription = { source -> (onOpenSubscription as? (Any?) -> Any?)?.invoke(source) },
                onOpenPhone = { onOpenPhone?.invoke() },
                onOpenLegalWebView = { title, url -> (onOpenLegalWebView as? (Any?, Any?) -> Any?)?.invoke(title, url) },
                onOpenCharacterMoments = { id, name, avatar ->
                    (onOpenCharacterMoments as? (Any?, Any?, Any?) -> Any?)?.invoke(id, name, avatar)
                },
                voiceCallEndedPaymentSource = voiceCallEndedPaymentSource,
                voiceCallEndedBalanceSeconds = voiceCallEndedBalanceSeconds,
                voiceCallEndedCandyCharged = voiceCallEndedCandyCharged,
                voiceCallEndedChargedSeconds = voiceCallEndedChargedSeconds,
                voiceCallEndedDurationSeconds = voiceCallEndedDurationSeconds,
                voiceCallEndedEventId = voiceCallEndedEventId,
                onVoiceCallEndedConsumed = { onVoiceCallEndedConsumed?.invoke() },
                viewModel = viewModel ?: hiltViewModel(),
                authViewModel = authViewModel ?: hiltViewModel(),
                phoneViewModel = phoneViewModel ?: hiltViewModel()
            )
        }
        (content as (Composer, Int) -> Unit)(composer, 1)
        return Unit
    }

    /** The bottom input bar with nullable values (Lambda262): the same bar as chatDetailAction247. */
    @JvmStatic
    fun `$r8$lambda$_u8DXT_92UHHsLpMZKS_7ouQpfw`(
        canSend: Boolean,
        availability: Availability?,
        voiceFeatureEnabled: Boolean,
        text: String?,
        quoted: QuotedMessage?,
        errorMessage: String?,
        voiceMode: Boolean,
        isRecording: Boolean,
        stickerPanelVisible: Boolean,
        plusPanelVisible: Boolean,
        isSendingPhotos: Boolean,
        showAvailabilityHint: Boolean,
        stickerLibrary: StickerLibraryResponse?,
        addStickerDialogVisible: Boolean,
        stickerQuery: String?,
        addStickerName: String?,
        manualSessionBreakPending: Boolean,
        recordingSeconds: Int,
        addStickerKeyword: String?,
        addStickerImageLabel: String?,
        maxInputLength: Int,
        candyEntryEnabled: Boolean,
        onToggleVoiceMode: Function0<*>?,
        onToggleStickerPanel: Function0<*>?,
        onTogglePlusPanel: Function0<*>?,
        onStartRecording: Function0<*>?,
        onCancelRecording: Function0<*>?,
        onTextChange: Function1<*, *>?,
        onDismissPanels: Function0<*>?,
        onPickPhotos: Function0<*>?,
        onCancelQuote: Function0<*>?,
        onStickerClick: Function1<*, *>?,
        onFinishRecording: Function0<*>?,
        onStickerQueryChange: Function1<*, *>?,
        onAddStickerNameChange: Function1<*, *>?,
        onAddStickerKeywordChange: Function1<*, *>?,
        onAddStickerClick: Function0<*>?,
        onConfirmAddSticker: Function0<*>?,
        onDismissAddSticker: Function0<*>?,
        onRemoveSticker: Function1<*, *>?,
        onInputFocusChange: Function1<*, *>?,
        onToggleSessionBreak: Function0<*>?,
        onPoke: Function0<*>?,
        onOpenWallet: Function0<*>?,
        onSend: Function1<*, *>?,
        modifier: Modifier?,
        changed: Int,
        changed1: Int,
        changed2: Int,
        changed3: Int,
        changed4: Int,
        default: Int,
        default1: Int,
        composer: Composer,
        changedByCaller: Int
    ): Any? = chatDetailAction247(
        canSend, availability ?: Availability.Available, voiceFeatureEnabled, text.orEmpty(), quoted,
        errorMessage.orEmpty(), voiceMode, isRecording, stickerPanelVisible, plusPanelVisible, isSendingPhotos,
        showAvailabilityHint, stickerLibrary, addStickerDialogVisible, stickerQuery.orEmpty(), addStickerName.orEmpty(),
        manualSessionBreakPending, recordingSeconds, addStickerKeyword.orEmpty(), addStickerImageLabel.orEmpty(),
        maxInputLength, candyEntryEnabled,
        onToggleVoiceMode.orNoop(), onToggleStickerPanel.orNoop(), onTogglePlusPanel.orNoop(),
        onStartRecording.orNoop(), onCancelRecording.orNoop(), onTextChange.orNoop(), onDismissPanels.orNoop(),
        onPickPhotos.orNoop(), onCancelQuote.orNoop(), onStickerClick.orNoop(), onFinishRecording.orNoop(),
        onStickerQueryChange.orNoop(), onAddStickerNameChange.orNoop(), onAddStickerKeywordChange.orNoop(),
        onAddStickerClick.orNoop(), onConfirmAddSticker.orNoop(), onDismissAddSticker.orNoop(),
        onRemoveSticker.orNoop(), onInputFocusChange.orNoop(), onToggleSessionBreak.orNoop(), onPoke.orNoop(),
        onOpenWallet.orNoop(), onSend.orNoop(), modifier ?: Modifier,
        changed, changed1, changed2, changed3, changed4, default, default1, composer, changedByCaller
    )

    /** The input row (Lambda45). */
    @JvmStatic
    fun `$r8$lambda$55F_tkxelzXgfp3KuCbYRQPK6_k`(
        text: String?,
        enabled: Boolean,
        voiceFeatureEnabled: Boolean,
        voiceMode: Boolean,
        isRecording: Boolean,
        isSending: Boolean,
        recordingSeconds: Int,
        onTextChange: Function1<*, *>?,
        onSend: Function1<*, *>?,
        onToggleVoiceMode: Function0<*>?,
        onToggleStickerPanel: Function0<*>?,
        onTogglePlusPanel: Function0<*>?,
        onStartRecording: Function0<*>?,
        onCancelRecording: Function0<*>?,
        onFocusChange: Function1<*, *>?,
        maxLength: Int,
        onFinishRecording: Function0<*>?,
        modifier: Modifier?,
        changed: Int,
        changed1: Int,
        default: Int,
        composer: Composer,
        changedByCaller: Int
    ): Any? = runChatInputRow(
        text, enabled, voiceFeatureEnabled, voiceMode, isRecording, isSending, recordingSeconds, onTextChange, onSend,
        onToggleVoiceMode, onToggleStickerPanel, onTogglePlusPanel, onStartRecording, onCancelRecording,
        onFocusChange, maxLength, onFinishRecording, modifier, composer
    )

    /** The input row's restart on its voice-mode path (Lambda50). */
    @JvmStatic
    fun `$r8$lambda$E4CleQG657ndtq8JiqCmA2Tbn7k`(
        text: String?,
        enabled: Boolean,
        voiceFeatureEnabled: Boolean,
        voiceMode: Boolean,
        isRecording: Boolean,
        isSending: Boolean,
        recordingSeconds: Int,
        onTextChange: Function1<*, *>?,
        onSend: Function1<*, *>?,
        onToggleVoiceMode: Function0<*>?,
        onToggleStickerPanel: Function0<*>?,
        onTogglePlusPanel: Function0<*>?,
        onStartRecording: Function0<*>?,
        onCancelRecording: Function0<*>?,
        onFocusChange: Function1<*, *>?,
        maxLength: Int,
        onFinishRecording: Function0<*>?,
        modifier: Modifier?,
        changed: Int,
        changed1: Int,
        default: Int,
        composer: Composer,
        changedByCaller: Int
    ): Any? = runChatInputRow(
        text, enabled, voiceFeatureEnabled, voiceMode, isRecording, isSending, recordingSeconds, onTextChange, onSend,
        onToggleVoiceMode, onToggleStickerPanel, onTogglePlusPanel, onStartRecording, onCancelRecording,
        onFocusChange, maxLength, onFinishRecording, modifier, composer
    )

    private fun runChatInputRow(
        text: String?,
        enabled: Boolean,
        voiceFeatureEnabled: Boolean,
        voiceMode: Boolean,
        isRecording: Boolean,
        isSending: Boolean,
        recordingSeconds: Int,
        onTextChange: Function1<*, *>?,
        onSend: Function1<*, *>?,
        onToggleVoiceMode: Function0<*>?,
        onToggleStickerPanel: Function0<*>?,
        onTogglePlusPanel: Function0<*>?,
        onStartRecording: Function0<*>?,
        onCancelRecording: Function0<*>?,
        onFocusChange: Function1<*, *>?,
        maxLength: Int,
        onFinishRecording: Function0<*>?,
        modifier: Modifier?,
        composer: Composer
    ): Any? {
        val content: @Composable () -> Unit = {
            ChatInputRow(
                text = text.orEmpty(),
                enabled = enabled,
                voiceFeatureEnabled = voiceFeatureEnabled,
                voiceMode = voiceMode,
                isRecording = isRecording,
                isSending = isSending,
                recordingSeconds = recordingSeconds,
                onTextChange = onTextChange.orNoop(),
                onSend = onSend.orNoop(),
                onToggleVoiceMode = onToggleVoiceMode.orNoop(),
                onToggleStickerPanel = onToggleStickerPanel.orNoop(),
                onTogglePlusPanel = onTogglePlusPanel.orNoop(),
                onStartRecording = onStartRecording.orNoop(),
                onCancelRecording = onCancelRecording.orNoop(),
                onFocusChange = onFocusChange.orNoop(),
                maxLength = maxLength,
                onFinishRecording = onFinishRecording.orNoop(),
                modifier = modifier ?: Modifier
            )
        }
        (content as (Composer, Int) -> Unit)(composer, 1)
        return Unit
    }

    /** A chat prompt dialog (Lambda271): candy, membership, paid image, voice call entry. */
    @JvmStatic
    fun `$r8$lambda$mw6qa91_3xhYWT4pkanh6qasWQM`(
        amount: Int,
        loading: Boolean,
        title: String?,
        message: String?,
        confirmText: String?,
        onDismiss: Function0<*>?,
        onConfirm: Function0<*>?,
        onSecondary: Function0<*>?,
        changed: Int,
        default: Int,
        composer: Composer,
        changedByCaller: Int
    ): Any? {
        val content: @Composable () -> Unit = {
            ChatPromptDialog(
                amount = amount,
                loading = loading,
                title = title.orEmpty(),
                message = message.orEmpty(),
                confirmText = confirmText ?: "确定",
                onDismiss = { onDismiss?.invoke() },
                onConfirm = { onConfirm?.invoke() },
                onSecondary = { onSecondary?.invoke() }
            )
        }
        (content as (Composer, Int) -> Unit)(composer, 1)
        return Unit
    }

    private fun Function0<*>?.orNoop(): () -> Any? = this ?: {}

    private fun Function1<*, *>?.orNoop(): (Any?) -> Any? = (this as? (Any?) -> Any?) ?: {}
}
