@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.meldabex.moodly.ui.screens

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier
import com.meldabex.moodly.ui.auth.AuthViewModel
import com.meldabex.moodly.ui.membership.MembershipPreloadViewModel
import com.meldabex.moodly.ui.profile.ProfileViewModel
import com.meldabex.moodly.ui.wechat.WeChatMpBindingViewModel
import com.meldabex.moodly.ui.youth.YouthModeViewModel

/** Restart lambda that recomposes [ProfileScreen]. */
internal class ProfileScreenLambda112(
    val callback0: () -> Unit,
    val callback1: () -> Unit,
    val callback2: () -> Unit,
    val callback3: () -> Unit,
    val callback4: () -> Unit,
    val callback5: () -> Unit,
    val callback6: () -> Unit,
    val callback7: () -> Unit,
    val callback8: () -> Unit,
    val callback9: () -> Unit,
    val callback10: (Any?) -> Unit,
    val callback11: (Any?, Any?, Any?) -> Unit,
    val callback12: () -> Unit,
    val authViewModel: AuthViewModel,
    val modifier: Modifier,
    val profileViewModel: ProfileViewModel,
    val weChatMpBindingViewModel: WeChatMpBindingViewModel,
    val youthModeViewModel: YouthModeViewModel,
    val membershipPreloadViewModel: MembershipPreloadViewModel,
    val changed0: Int,
    val changed1: Int,
    val changed2: Int,
) : (Composer, Int) -> Unit {
    /**
     * force is not used; bit 1 is always ORed into changed0 so the restarted ProfileScreen call
     * runs its body instead of skipping.
     */
    override fun invoke(composer: Composer, force: Int): Unit {
        // The first two flag words go through updateChangedFlags so states recorded in the earlier
        // pass are not reused as is. changed2 is forwarded unchanged.
        ProfileScreen(
            callback0,
            callback1,
            callback2,
            callback3,
            callback4,
            callback5,
            callback6,
            callback7,
            callback8,
            callback9,
            callback10,
            callback11,
            callback12,
            authViewModel,
            modifier,
            profileViewModel,
            weChatMpBindingViewModel,
            youthModeViewModel,
            membershipPreloadViewModel,
            composer,
            updateChangedFlags(changed0 or 1),
            updateChangedFlags(changed1),
            changed2,
        )
    }
}
