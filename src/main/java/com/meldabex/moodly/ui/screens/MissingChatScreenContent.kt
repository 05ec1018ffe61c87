/*
 * Holds every argument of one ChatDetailScreen.chatDetailScreen call, with each callback and
 * object nullable. It replays that call when invoked as an untyped two-argument function, and its
 * public values are fixed at construction.
 */
package com.meldabex.moodly.ui.screens

import androidx.compose.runtime.Composer
import com.meldabex.moodly.ui.auth.AuthViewModel
import com.meldabex.moodly.ui.chat.ChatDetailViewModel
import com.meldabex.moodly.ui.phone.PhoneViewModel

/** The same values for a chat without an id: [ChatDetailScreen.chatDetailScreen] shows its early return. */
class MissingChatScreenContent(
    val chatId: String?,
    val onBack: Function0<*>?,
    val onOpenChatSettings: Function0<*>?,
    val onOpenRoleDetail: Function1<*, *>?,
    val onOpenWeChatBinding: Function3<*, *, *, *>?,
    val onOpenWeChatAccessMembership: Function3<*, *, *, *>?,
    val onOpenVoiceCall: Function4<*, *, *, *, *>?,
    val onOpenWallet: Function2<*, *, *>?,
    val onOpenSubscription: Function1<*, *>?,
    val onOpenPhone: Function0<*>?,
    val onOpenLegalWebView: Function2<*, *, *>?,
    val onOpenCharacterMoments: Function3<*, *, *, *>?,
    val voiceCallEndedPaymentSource: String?,
    val voiceCallEndedBalanceSeconds: Int,
    val voiceCallEndedCandyCharged: Int,
    val voiceCallEndedChargedSeconds: Int,
    val voiceCallEndedDurationSeconds: Int,
    val voiceCallEndedEventId: String?,
    val onVoiceCallEndedConsumed: Function0<*>?,
    val viewModel: ChatDetailViewModel?,
    val authViewModel: AuthViewModel?,
    val phoneViewModel: PhoneViewModel?,
    val changed: Int,
    val changed1: Int,
    val changed2: Int,
    val default: Int,
) : Function2<Any?, Any?, Any?> {

    /**
     * Both parameters arrive as Any? because the class implements Function2<Any?, Any?, Any?>.
     * They are cast only inside the call, so a composer that is not a Composer, or a
     * changedByCaller that is not a non-null Int, fails with an exception.
     */
    override fun invoke(composer: Any?, changedByCaller: Any?): Any? {
        // Arguments follow the field order, with the three changed words and the default word
        // placed just before the composer.
        return ChatDetailScreen.chatDetailScreen(
            chatId, onBack, onOpenChatSettings, onOpenRoleDetail, onOpenWeChatBinding,
            onOpenWeChatAccessMembership, onOpenVoiceCall, onOpenWallet, onOpenSubscription, onOpenPhone,
            onOpenLegalWebView, onOpenCharacterMoments, voiceCallEndedPaymentSource,
            voiceCallEndedBalanceSeconds, voiceCallEndedCandyCharged, voiceCallEndedChargedSeconds,
            voiceCallEndedDurationSeconds, voiceCallEndedEventId, onVoiceCallEndedConsumed, viewModel,
            authViewModel, phoneViewModel, changed, changed1, changed2, default, composer as Composer,
            changedByCaller as Int
        )
    }
}
