/*
 * Routes a WeChat entry tap by membership. It refreshes the current user through AuthViewModel,
 * then opens WeChat binding for active VIPs and the membership page for everyone else. Both
 * callbacks get the same character id, name and avatar from the chat summary.
 */
package com.meldabex.moodly.ui.screens

import com.meldabex.moodly.data.model.ChatItem
import com.meldabex.moodly.ui.auth.AuthViewModel
import com.meldabex.moodly.ui.membership.isVipEntitlementActive

internal class WeChatBindingGate(
    private val authViewModel: AuthViewModel,
    private val onOpenWeChatBinding: (characterId: String, characterName: String, characterAvatar: String?) -> Unit,
    private val summary: ChatItem,
    private val onOpenWeChatAccessMembership: (characterId: String, characterName: String, characterAvatar: String?) -> Unit
) {
    suspend fun execute() {
        // The result depends on this refresh. A null user gives isVip false, so that user is sent
        // to the membership page.
        val currentUser = authViewModel.refreshCurrentUser(true)
        // isVip alone is not enough; vipExpireAt is also passed to isVipEntitlementActive, which
        // makes the final decision.
        if (isVipEntitlementActive(currentUser?.isVip == true, currentUser?.vipExpireAt)) {
            onOpenWeChatBinding(
                summary.character_uid,
                summary.character_name,
                summary.character_avatar
            )
        } else {
            onOpenWeChatAccessMembership(
                summary.character_uid,
                summary.character_name,
                summary.character_avatar
            )
        }
    }
}
