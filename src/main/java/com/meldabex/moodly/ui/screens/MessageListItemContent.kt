/*
 * Renders one row of a chat message list as a Compose item. A MessageListItemContent instance is
 * built with the list data, display settings and event callbacks, then invoked per lazy-list
 * index. Each call picks the row's message and decides whether a timestamp pill goes above it. It
 * then routes the message to a voice call summary notice, a nudge system notice, or a full message
 * bubble. Under a bubble it may add the inner OS accessory, preceded by a phone doorbell pill, and
 * after any row it may add a regeneration divider. Callbacks pass straight through to child
 * composables, so the class keeps no state beyond its constructor values.
 */
package com.meldabex.moodly.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.meldabex.moodly.data.model.Message
import com.meldabex.moodly.data.model.PhoneDoorbell
import com.meldabex.moodly.data.model.StickerLibraryResponse
import com.meldabex.moodly.ui.chat.MessageTimeFormatter
import com.meldabex.moodly.ui.phone.PhoneDoorbellPill

/**
 * Bundles everything a row needs as constructor values so the list can call one object per index.
 * items supplies the row's message, while messages is handed to the timestamp and inner OS helpers
 * with that same index.
 */
internal class MessageListItemContent(
    private val items: List<Message>,
    private val messages: List<Message>,
    private val isQueuedAssistantDeliveryActive: Boolean,
    private val characterName: String,
    private val pokeReceiveSuffix: String,
    private val characterAvatar: String,
    private val userAvatarUrl: String,
    private val stickerLibrary: StickerLibraryResponse?,
    private val imageAccessLoadingIds: Set<String>,
    private val candyEntryEnabled: Boolean,
    private val onImageClick: (Message) -> Unit,
    private val onCharacterAvatarClick: () -> Unit,
    private val onVoiceTranscriptRefresh: (Message) -> Unit,
    private val voicePlaybackCoordinator: ChatVoicePlaybackCoordinator,
    private val voicePlaybackPlaylistIds: List<String>,
    private val isVoicePlaybackLocked: Boolean,
    private val onVoicePlaybackCharge: (Message, AvailableVoice) -> Unit,
    private val onVoicePlaybackFailed: (Message, Throwable) -> Unit,
    private val onTransferClick: (Message) -> Unit,
    private val onDeliveryClick: (Message) -> Unit,
    private val onPokeMessage: (Message) -> Unit,
    private val onCopyMessage: (Message) -> Unit,
    private val onQuoteMessage: (Message) -> Unit,
    private val onRegenerateMessage: (Message) -> Unit,
    private val onDeleteMessage: (Message) -> Unit,
    private val onOfficialLinkClick: ((String) -> Unit)?,
    private val regenerationDividerAnchorId: String?,
    private val youthModeEnabled: Boolean,
    private val phoneDoorbell: PhoneDoorbell?,
    private val innerOSUnlockLoadingIds: Set<String>,
    private val collapsedInnerOSMessageIds: Set<String>,
    private val onInnerOSClick: (Message) -> Unit,
    private val onInnerOSCollapse: (Message) -> Unit,
    private val onPhoneDoorbellClick: () -> Unit,
    private val onPhoneDoorbellImpression: () -> Unit
) {
    // Operator invoke lets the instance be called like a composable function, as content(scope,
    // index). What it emits depends only on index and the constructor values.
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // items[index] throws IndexOutOfBoundsException when index is outside items, so callers
        // must pass indices taken from this same list.
        val message = items[index]
        // The show decision is made against messages at the same position. messages and items must
        // therefore line up index for index for the pill to sit above the right row.
        val showTimeDivider = MessageTimeFormatter.shouldShowTimestamp(messages, index)
        // Yields the message whose inner OS content belongs under this row, or null when there is
        // none; the lookup also receives whether queued assistant delivery is active.
        val innerOSMessage = messages.innerOSSourceMessage(index, isQueuedAssistantDeliveryActive)
                    // Stacks timestamp, main content, accessory and divider with 8 dp gaps.
                    // Spacing applies only between children that are actually emitted, so an
                    // absent timestamp leaves no empty gap.
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        if (showTimeDivider) {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.Center
                            ) {
                                // A 999 dp corner radius exceeds half the height of a pill this
                                // small, so both ends come out fully rounded. Transparent fill
                                // plus a half-dp border draws an outlined capsule.
                                Surface(
                                    shape = RoundedCornerShape(999.dp),
                                    color = Color.Transparent,
                                    border = BorderStroke(0.5.dp, FigmaChatSelfBubble)
                                ) {
                                    // The label formats the createdAt of this row's own message,
                                    // even though whether to show it was decided from messages.
                                    Text(
                                        text = MessageTimeFormatter.formatMessageTimestamp(message.createdAt),
                                        fontSize = 8.sp,
                                        lineHeight = 12.sp,
                                        textAlign = TextAlign.Center,
                                        color = FigmaChatMuted,
                                        modifier = Modifier.padding(horizontal = 5.dp, vertical = 2.dp)
                                    )
                                }
                            }
                        }
                        // Branch order matters: voice call summaries are tested before nudges, and
                        // only messages matching neither become bubbles. A message satisfying both
                        // predicates renders as a call summary.
                        if (isVoiceCallSummaryMessage(message)) {
                            VoiceCallSummaryNotice(message = message)
                        } else if (isNudgeAction(message)) {
                            NudgeSystemNotice(
                                text = nudgeSystemText(
                                    message = message,
                                    characterName = characterName,
                                    pokeReceiveSuffix = pokeReceiveSuffix
                                )
                            )
                        } else {
                            // canOpenOfficialLinks is derived from the handler's presence, so the
                            // bubble treats links as openable exactly when onOfficialLinkClick is
                            // non-null.
                            MessageBubble(
                                message = message,
                                characterAvatar = characterAvatar,
                                userAvatarUrl = userAvatarUrl,
                                stickerLibrary = stickerLibrary,
                                imageAccessLoadingIds = imageAccessLoadingIds,
                                candyEntryEnabled = candyEntryEnabled,
                                onImageClick = onImageClick,
                                onCharacterAvatarClick = onCharacterAvatarClick,
                                onVoiceTranscriptRefresh = onVoiceTranscriptRefresh,
                                voicePlaybackCoordinator = voicePlaybackCoordinator,
                                voicePlaybackPlaylistIds = voicePlaybackPlaylistIds,
                                voicePlaybackLocked = isVoicePlaybackLocked,
                                onVoicePlaybackCharge = onVoicePlaybackCharge,
                                onVoicePlaybackFailed = onVoicePlaybackFailed,
                                onTransferClick = onTransferClick,
                                onDeliveryClick = onDeliveryClick,
                                onPokeMessage = onPokeMessage,
                                onCopyMessage = onCopyMessage,
                                onQuoteMessage = onQuoteMessage,
                                onRegenerateMessage = onRegenerateMessage,
                                onDeleteMessage = onDeleteMessage,
                                onOfficialLinkClick = onOfficialLinkClick,
                                canOpenOfficialLinks = onOfficialLinkClick != null
                            )

                            // Inner OS accessory is hidden in youth mode
                            if (innerOSMessage != null && !youthModeEnabled) {
                                // The doorbell pill only appears together with the inner OS
                                // accessory. It needs a non-null doorbell whose visible is true,
                                // and it is skipped in youth mode or when no inner OS source
                                // message exists.
                                if (phoneDoorbell?.visible == true) {
                                    Row(
                                        modifier = Modifier.fillMaxWidth(),
                                        horizontalArrangement = Arrangement.Center,
                                        verticalAlignment = Alignment.Top
                                    ) {
                                        PhoneDoorbellPill(
                                            doorbell = phoneDoorbell,
                                            onClick = onPhoneDoorbellClick,
                                            onImpression = onPhoneDoorbellImpression
                                        )
                                    }
                                }
                                // Loading and collapsed states are looked up by the source
                                // message's id, not the row's id. Each remember is keyed on its
                                // callback and the source message, so the same lambda instance is
                                // reused across recompositions until either changes. A fresh
                                // lambda on every pass would count as a changed argument to the
                                // accessory.
                                InnerOSAccessory(
                                    sourceMessage = innerOSMessage,
                                    unlockLoading = innerOSMessage.id in innerOSUnlockLoadingIds,
                                    collapsed = innerOSMessage.id in collapsedInnerOSMessageIds,
                                    onInnerOSClick = remember(onInnerOSClick, innerOSMessage) {
                                        { onInnerOSClick(innerOSMessage) }
                                    },
                                    onCollapseClick = remember(onInnerOSCollapse, innerOSMessage) {
                                        { onInnerOSCollapse(innerOSMessage) }
                                    }
                                )
                            }
                        }

                        // The divider is tied to a message id rather than a position, so it
                        // follows whichever row carries the anchor message. It is drawn last in
                        // the column, below any bubble or accessory.
                        if (regenerationDividerAnchorId == message.id) {
                            ChatRegenerationDivider(modifier = Modifier.padding(top = 2.dp))
                        }
                    }
    }
}
