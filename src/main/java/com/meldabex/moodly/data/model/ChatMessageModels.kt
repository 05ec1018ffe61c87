package com.meldabex.moodly.data.model

import com.google.gson.annotations.SerializedName

data class SendMessageRequest(
    val content: String,
    @SerializedName("content_type") val contentType: String,
    @SerializedName("media_url") val mediaUrl: String?,
    @SerializedName("media_ids") val mediaIds: List<String>,
    val extra: Map<String, Any?>?,
    @SerializedName("client_message_id") val clientMessageId: String,
    @SerializedName("turn_ready") val turnReady: Boolean?,
    @SerializedName("reply_output_gate") val replyOutputGate: ReplyOutputGatePayload?
)

/** The reply gate of a turn: "hold" keeps the reply until it is committed, "commit" shows it. */
data class ReplyOutputGatePayload(
    @SerializedName("gate_id") val gateId: String,
    @SerializedName("output_mode") val outputMode: String,
    @SerializedName("interrupt_count") val interruptCount: Int
)

data class ChatTurnDecision(val action: String? = null)

data class SendMessageResponse(
    @SerializedName("user_message") val userMessage: Message,
    @SerializedName("assistant_messages") val assistantMessages: List<Message> = emptyList(),
    val decision: ChatTurnDecision? = null,
    val state: String? = null,
    @SerializedName("turn_status") val turnStatus: String? = null,
    @SerializedName("membership_guide") val membershipGuide: MembershipGuideConfiguration? = null
)

data class SendMessageResult(
    val userMessage: Message,
    val assistantMessages: List<Message>,
    val action: String,
    val state: String?,
    val turnStatus: String?,
    val membershipGuide: MembershipGuideConfiguration?
)

/** The prompt a send may carry (e.g. past the free messages): it leads to the subscription page. */
data class MembershipGuideConfiguration(
    val title: String = "",
    val message: String = "",
    @SerializedName("button_text") val buttonText: String = "",
    val source: String = "chat_membership_guide"
)

data class RegenerateMessageResponse(
    @SerializedName("user_message") val userMessage: Message,
    @SerializedName("assistant_messages") val assistantMessages: List<Message> = emptyList(),
    @SerializedName("deleted_message_ids") val deletedMessageIds: List<String> = emptyList(),
    val decision: ChatTurnDecision? = null
)

data class RegenerateMessageResult(
    val userMessage: Message,
    val assistantMessages: List<Message>,
    val deletedMessageIds: List<String>,
    val action: String
)

data class ReplyOutputGateControlResponse(
    val assistant_messages: List<Message> = emptyList()
)

data class UploadChatPhotoResponse(
    @SerializedName("media_url") val mediaUrl: String,
    @SerializedName("media_id") val mediaId: String
)

data class ImageAccessRequest(
    @SerializedName("selected_mode") val selectedMode: String?
)

/** status "ready" with the image's URL once paid; balance is the candy left. */
data class ImageAccessResponse(
    val status: String? = null,
    @SerializedName("image_url") val imageUrl: String? = null,
    val cost: Int = 0,
    val balance: Int? = null
)

data class InnerOSGenerateRequest(
    val current_user_message: String?,
    val current_assistant_reply: String?
)

data class InnerOSGenerateResponse(val message: Message? = null)

/** The envelope of POST .../inner-os/generate: code 0 with data, or a code and msg. */
data class InnerOSGenerateEnvelope(
    val code: Int = 0,
    val msg: String? = null,
    val data: InnerOSGenerateResponse? = null
)

data class InnerOSUnlockRequest(val cost: Int)

data class InnerOSUnlockResponse(
    val message: Message? = null,
    val balance: Int? = null
)

data class TransferActionResponse(
    val message: Message,
    val balance: Int? = null
)

data class StickerItem(
    val id: String = "",
    val name: String = "",
    val url: String = "",
    val keyword: String = ""
)

data class StickerLibraryResponse(
    val stickers: List<StickerItem> = emptyList()
)

data class AddStickerRequest(
    val name: String,
    val keyword: String,
    val url: String
)

/** The entry to the character's phone (shown only when AppFeatureFlags.phoneInspectEnabled). */
data class PhoneDoor(val enabled: Boolean = false)

/** The pill under a reply that rings the character's phone. */
data class PhoneDoorbell(val visible: Boolean = false)
