/*
 * Each object pairs a route pattern, used to register a destination, with a createRoute that fills
 * the placeholders for navigate. Path placeholders such as {chatId} must be filled, while query
 * ones after ? are optional. String values pass through Uri.encode, so a / or ? inside an id
 * cannot split the route; Int and Boolean values are written as they are. Objects without
 * createRoute take no arguments and are navigated to by their route.
 */
package com.meldabex.moodly.navigation

import android.net.Uri

/** Every route of MoodlyNavHost. createRoute URI-encodes what the destinations decode. */
sealed class Screen(val route: String) {
    data object Splash : Screen("splash")
    data object Login : Screen("login")
    data object VerificationInput : Screen("verification_input")
    data object VerificationReady : Screen("verification_ready")
    data object Home : Screen("home")
    data object Profile : Screen("profile")
    data object PersonalInfo : Screen("personal_info")
    /**
     * The Boolean is written directly, for example forced=true, and RealNameAuthFormRoute reads it
     * back with getBoolean.
     */
    data object RealNameAuthForm : Screen("real_name_auth_form?forced={forced}") {
        fun createRoute(forced: Boolean = false) = "real_name_auth_form?forced=$forced"
    }
    data object RealNameAuthStatus : Screen("real_name_auth_status")
    data object YouthMode : Screen("youth_mode")
    data object AboutUs : Screen("about_us")
    data object ProfileWeChatBinding : Screen("profile_wechat_binding")
    data object ReportCenter : Screen("report_center")
    /**
     * A null activityId is encoded as an empty string, so the query key is always present. source
     * defaults to "legal_webview".
     */
    data object LegalWebView : Screen("legal_webview?title={title}&url={url}&source={source}&activityId={activityId}") {
        fun createRoute(title: String, url: String, source: String = "legal_webview", activityId: String? = null) =
            "legal_webview?title=${Uri.encode(title)}&url=${Uri.encode(url)}&source=${Uri.encode(source)}" +
                "&activityId=${Uri.encode(activityId.orEmpty())}"
    }
    data object CoinBalance : Screen("coin_balance")
    data object Subscription : Screen("subscription?source={source}") {
        fun createRoute(source: String) = "subscription?source=${Uri.encode(source)}"
    }
    /**
     * Same page family as Subscription, with a path segment for the tier: createRoute("pro",
     * "home") gives "subscription/pro?source=home".
     */
    data object SubscriptionTier : Screen("subscription/{initialTier}?source={source}") {
        fun createRoute(initialTier: String, source: String) =
            "subscription/${Uri.encode(initialTier)}?source=${Uri.encode(source)}"
    }
    data object PostCreateSubscription : Screen("post_create_subscription?chatId={chatId}") {
        fun createRoute(chatId: String) = "post_create_subscription?chatId=${Uri.encode(chatId)}"
    }
    data object CandyWallet : Screen("candy_wallet?source={source}") {
        fun createRoute(source: String) = "candy_wallet?source=${Uri.encode(source)}"
    }
    data object CandyWalletVoiceCard : Screen("candy_wallet_voice_card?source={source}") {
        fun createRoute(source: String) = "candy_wallet_voice_card?source=${Uri.encode(source)}"
    }
    data object CandyWalletVoiceCall : Screen("candy_wallet_voice_call?source={source}") {
        fun createRoute(source: String) = "candy_wallet_voice_call?source=${Uri.encode(source)}"
    }
    data object TransactionList : Screen("transaction_list")
    data object TaskCenter : Screen("task_center")
    data object TaskInviteCode : Screen("task_invite_code")
    data object CheckIn : Screen("check_in")
    /**
     * Uri.encode turns "a b/c" into "a%20b%2Fc", so createRoute("a b/c") gives
     * "chat_detail/a%20b%2Fc" and the id stays a single path segment.
     */
    data object ChatDetail : Screen("chat_detail/{chatId}") {
        fun createRoute(chatId: String) = "chat_detail/${Uri.encode(chatId)}"
    }
    /**
     * One path argument and four query arguments. The role texts are encoded, while candyBalance
     * and isVipActive are written raw, for example candyBalance=30&isVipActive=false.
     */
    data object VoiceCallMock : Screen(
        "voice_call_mock/{chatId}?roleName={roleName}&roleAvatarUrl={roleAvatarUrl}" +
            "&candyBalance={candyBalance}&isVipActive={isVipActive}"
    ) {
        fun createRoute(chatId: String, roleName: String, roleAvatarUrl: String, candyBalance: Int, isVipActive: Boolean) =
            "voice_call_mock/${Uri.encode(chatId)}?roleName=${Uri.encode(roleName)}" +
                "&roleAvatarUrl=${Uri.encode(roleAvatarUrl)}&candyBalance=$candyBalance&isVipActive=$isVipActive"
    }
    data object ChatSettings : Screen("chat_settings/{chatId}") {
        fun createRoute(chatId: String) = "chat_settings/${Uri.encode(chatId)}"
    }
    data object MyVoices : Screen("my_voices")
    data object VoiceDetail : Screen("voice_detail/{voiceId}") {
        fun createRoute(voiceId: String) = "voice_detail/${Uri.encode(voiceId)}"
    }
    data object Roles : Screen("roles")
    data object CharacterShare : Screen("character_share/{roleId}") {
        fun createRoute(roleId: String) = "character_share/${Uri.encode(roleId)}"
    }
    data object CustomRoleFlow : Screen("custom_role_flow")
    data object MomentCompose : Screen("moment_compose")
    data object MomentDetail : Screen("moment_detail/{momentId}") {
        fun createRoute(momentId: String) = "moment_detail/${Uri.encode(momentId)}"
    }
    data object MomentsNotifications : Screen("moments_notifications")
    data object CharacterMoments : Screen("character_moments/{characterId}") {
        fun createRoute(characterId: String) = "character_moments/${Uri.encode(characterId)}"
    }
    data object EditCustomRole : Screen("edit_custom_role/{roleId}") {
        fun createRoute(roleId: String) = "edit_custom_role/${Uri.encode(roleId)}"
    }
    /**
     * action defaults to "chat", which matches the fallback RoleDetailRoute applies to an empty
     * argument.
     */
    data object RoleDetail : Screen("role_detail/{roleId}?action={action}") {
        fun createRoute(roleId: String, action: String = "chat") =
            "role_detail/${Uri.encode(roleId)}?action=${Uri.encode(action)}"
    }
    /**
     * As in LegalWebView, a null roleAvatarUrl becomes an empty query value, so the route always
     * carries all three arguments.
     */
    data object WeChatMpBinding : Screen("wechat_mp_binding/{roleId}?roleName={roleName}&roleAvatarUrl={roleAvatarUrl}") {
        fun createRoute(roleId: String, roleName: String, roleAvatarUrl: String?) =
            "wechat_mp_binding/${Uri.encode(roleId)}?roleName=${Uri.encode(roleName)}" +
                "&roleAvatarUrl=${Uri.encode(roleAvatarUrl.orEmpty())}"
    }
    /**
     * Built the same way as WeChatMpBinding, under a different first segment.
     */
    data object WeChatAccessMembership :
        Screen("wechat_access_membership/{roleId}?roleName={roleName}&roleAvatarUrl={roleAvatarUrl}") {
        fun createRoute(roleId: String, roleName: String, roleAvatarUrl: String?) =
            "wechat_access_membership/${Uri.encode(roleId)}?roleName=${Uri.encode(roleName)}" +
                "&roleAvatarUrl=${Uri.encode(roleAvatarUrl.orEmpty())}"
    }
}
