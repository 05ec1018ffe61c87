/*
 * Wires the app's navigation graph together with the helpers that move between its screens.
 * MoodlyNavHost registers each destination with its typed arguments and no transitions. It shares
 * one activity-scoped AuthViewModel among them and reports every destination change to
 * GlobalAnalytics, using page ids and route keys that analyticsPageID and analyticsRouteKey derive
 * from the route pattern. The NavHostController extensions choose wallet or subscription routes
 * from feature flags or VIP state, and openH5NativeRoute maps H5 bridge names to screens. An ended
 * voice call's result travels back through the six VoiceCallEnded keys: deliverVoiceCallEnded
 * writes them into the previous entry's savedStateHandle, and ChatDetailRoute reads them and
 * removes them once they are consumed.
 */
package com.meldabex.moodly.navigation

import android.net.Uri
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavController
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.meldabex.moodly.config.AppFeatureFlags
import com.meldabex.moodly.integration.analytics.GlobalAnalytics
import com.meldabex.moodly.ui.auth.AuthViewModel

/**
 * deliverVoiceCallEnded writes these keys and ChatDetailRoute reads and removes them. If a key is
 * renamed in one place but not the other, the chat reads null or 0 instead of the call result.
 */
private const val VoiceCallEndedBalanceSecondsKey = "voice_call_ended_balance_seconds"
private const val VoiceCallEndedCandyChargedKey = "voice_call_ended_candy_charged"
private const val VoiceCallEndedChargedSecondsKey = "voice_call_ended_charged_seconds"
private const val VoiceCallEndedDurationSecondsKey = "voice_call_ended_duration_seconds"
private const val VoiceCallEndedEventIdKey = "voice_call_ended_event_id"
private const val VoiceCallEndedPaymentSourceKey = "voice_call_ended_payment_source"

/**
 * Picks the candy wallet when AppFeatureFlags.candyEntryEnabled is on and the subscription screen
 * otherwise. Either way, source is passed through unchanged and the route is pushed on top of the
 * current stack.
 */
internal fun NavHostController.navigateToCandyWalletOrSubscription(source: String) {
    val route = if (AppFeatureFlags.candyEntryEnabled) {
        Screen.CandyWallet.createRoute(source)
    } else {
        Screen.Subscription.createRoute(source)
    }
    navigate(route)
}

/**
 * Uses the same flag check as navigateToCandyWalletOrSubscription, but opens the voice-card
 * variant of the wallet.
 */
internal fun NavHostController.navigateToVoiceCardWalletOrSubscription(source: String) {
    val route = if (AppFeatureFlags.candyEntryEnabled) {
        Screen.CandyWalletVoiceCard.createRoute(source)
    } else {
        Screen.Subscription.createRoute(source)
    }
    navigate(route)
}

/**
 * The order of the branches matters. The candy flag is checked first, so with candy entry off the
 * user gets subscription even when voiceCallEntryEnabled is on. Only with candy entry on does the
 * voice-call flag choose between the voice-call wallet and the plain candy wallet.
 */
private fun NavHostController.navigateToVoiceCallWalletOrSubscription(source: String) {
    val route = when {
        !AppFeatureFlags.candyEntryEnabled -> Screen.Subscription.createRoute(source)
        AppFeatureFlags.voiceCallEntryEnabled -> Screen.CandyWalletVoiceCall.createRoute(source)
        else -> Screen.CandyWallet.createRoute(source)
    }
    navigate(route)
}

/**
 * Unlike navigateToVoiceCallWalletOrSubscription, this ignores candyEntryEnabled and decides on
 * the caller's VIP state. A non-VIP user goes to subscription; a VIP user goes to a wallet chosen
 * by voiceCallEntryEnabled.
 */
internal fun NavHostController.navigateToVoiceCallWalletOrSubscriptionFromCall(
    source: String,
    isVipActive: Boolean
) {
    val route = when {
        !isVipActive -> Screen.Subscription.createRoute(source)
        AppFeatureFlags.voiceCallEntryEnabled -> Screen.CandyWalletVoiceCall.createRoute(source)
        else -> Screen.CandyWallet.createRoute(source)
    }
    navigate(route) {
        // Leave the call screen so back does not return into the ended call
        popUpTo(Screen.VoiceCallMock.route) { inclusive = true }
        // Prevents a second copy of the target from being stacked if it is already on top.
        launchSingleTop = true
    }
}

/**
 * Replaces the entry for sourceRoute with the subscription screen, so back from subscription skips
 * the screen that redirected. inclusive removes sourceRoute itself along with everything above it.
 */
internal fun NavHostController.redirectCandyRouteToSubscription(source: String, sourceRoute: String) {
    navigate(Screen.Subscription.createRoute(source)) {
        popUpTo(sourceRoute) { inclusive = true }
        launchSingleTop = true
    }
}

/**
 * Opens a native screen requested from an H5 page. Returns false when the route is not supported.
 */
internal fun NavHostController.openH5NativeRoute(route: String, params: Map<String, Any?>): Boolean {
    // Every param is read through toString, so non-string values are accepted. A missing or blank
    // source becomes h5_bridge.
    val source = params["source"]?.toString()?.takeIf { it.isNotBlank() } ?: "h5_bridge"
    // Names are matched exactly and case-sensitively. Aliases such as membership and subscription
    // share one branch, and each known name returns true only after its navigate call.
    return when (route) {
        "membership", "subscription" -> {
            // A blank or absent initialTier falls back to the plain subscription route. For
            // example, initialTier gold with source banner opens the tier route built from gold
            // and banner.
            val initialTier = params["initialTier"]?.toString()?.takeIf { it.isNotBlank() }
            val target = initialTier?.let { Screen.SubscriptionTier.createRoute(it, source) }
                ?: Screen.Subscription.createRoute(source)
            navigate(target)
            true
        }
        "wallet", "candy_wallet" -> {
            navigate(Screen.CandyWallet.createRoute(source))
            true
        }
        "home" -> {
            // launchSingleTop keeps an H5 request made while already on home from pushing a second
            // home entry.
            navigate(Screen.Home.route) {
                launchSingleTop = true
            }
            true
        }
        "check_in" -> {
            navigate(Screen.CheckIn.route)
            true
        }
        "task_center" -> {
            navigate(Screen.TaskCenter.route)
            true
        }
        else -> false
    }
}

/**
 * Hosts the whole graph, starting at the splash screen. Screens receive navController directly,
 * plus authViewModel where they take it.
 */
@Composable
fun MoodlyNavHost(
    navController: NavHostController,
    modifier: Modifier = Modifier
) {
    // The cast yields null when the context is not a ComponentActivity, and then every screen that
    // takes authViewModel receives null.
    val activity = LocalContext.current as? ComponentActivity
    // Passing the activity as the ViewModel store owner, rather than each back stack entry, gives
    // all destinations one shared AuthViewModel instance. That instance survives navigation
    // between them.
    val authViewModel: AuthViewModel? = activity?.let { hiltViewModel<AuthViewModel>(it) }

    // Used for debug logging only. Keying on navController restarts collection if a different
    // controller is passed, and collection is cancelled when this composable leaves composition.
    LaunchedEffect(navController) {
        navController.currentBackStackEntryFlow.collect { entry ->
            Log.d("MoodlyNav", "route=${entry.destination.route}, args=${entry.arguments?.keySet()?.joinToString()}")
        }
    }

    // Registers the analytics listener once per controller. onDispose removes it, so a new
    // controller or leaving composition does not leave extra listeners reporting a page more than
    // once.
    DisposableEffect(navController) {
        val listener = NavController.OnDestinationChangedListener { _, destination, arguments ->
            val route = destination.route.orEmpty()
            // source and activityId go through Uri.decode before they are compared or reported,
            // the same way ChatDetailRoute decodes chatId.
            val source = arguments?.getString("source")?.let(Uri::decode)
            val legalSource = arguments?.getString("source")?.let(Uri::decode)
            val legalActivityID = arguments?.getString("activityId")?.let(Uri::decode)
            // A legal web view opened with source profile_activity is reported as its own page,
            // activity_webview. Every other route, including legal_webview with any other source,
            // goes through analyticsPageID.
            val pageID = when {
                route.startsWith("legal_webview") && legalSource == "profile_activity" -> "activity_webview"
                else -> route.analyticsPageID()
            }
            // For activity_webview, the route name is activity_webview, a dot, then
            // GlobalAnalytics.stableName of the activity id with unknown as its fallback. This
            // keeps different activities apart in the reports.
            val routeName = when (pageID) {
                "activity_webview" -> "activity_webview.${GlobalAnalytics.stableName(legalActivityID, "unknown")}"
                else -> route.analyticsRouteKey()
            }
            Log.d("MoodlyNav", "route=${destination.route}, args=${arguments?.keySet()?.joinToString()}")
            // nav_destination is used only when the destination carries no source argument at all.
            // Routes that declare a default source report that default instead.
            GlobalAnalytics.trackPageShow(
                pageId = pageID,
                routeName = routeName,
                source = source ?: "nav_destination"
            )
        }
        navController.addOnDestinationChangedListener(listener)
        onDispose {
            navController.removeOnDestinationChangedListener(listener)
        }
    }

    // All four transitions are None, so screens swap instantly on both push and pop.
    NavHost(
        navController = navController,
        startDestination = Screen.Splash.route,
        modifier = modifier,
        enterTransition = { EnterTransition.None },
        exitTransition = { ExitTransition.None },
        popEnterTransition = { EnterTransition.None },
        popExitTransition = { ExitTransition.None }
    ) {
        composable(Screen.Splash.route) { SplashRoute(navController) }
        composable(Screen.Login.route) { LoginRoute(navController, authViewModel) }
        composable(Screen.VerificationInput.route) {
            VerificationInputRoute(authViewModel = authViewModel, navController = navController)
        }
        composable(Screen.VerificationReady.route) {
            VerificationReadyRoute(authViewModel = authViewModel, navController = navController)
        }
        composable(Screen.Home.route) { HomeRoute(navController, authViewModel) }
        composable(Screen.Profile.route) { ProfileRoute(navController, authViewModel) }
        composable(Screen.PersonalInfo.route) { PersonalInfoRoute(navController, authViewModel) }
        composable(
            route = Screen.RealNameAuthForm.route,
            arguments = listOf(
                navArgument("forced") {
                    // forced defaults to false, so the form opens normally when the route omits
                    // the flag.
                    type = NavType.BoolType
                    defaultValue = false
                }
            )
        ) {
            RealNameAuthFormRoute(authViewModel, navController)
        }
        composable(Screen.RealNameAuthStatus.route) {
            RealNameAuthStatusRoute(navController, authViewModel)
        }
        composable(Screen.YouthMode.route) {
            YouthModeRoute(navController)
        }
        composable(Screen.AboutUs.route) {
            AboutUsRoute(navController)
        }
        composable(Screen.ProfileWeChatBinding.route) {
            ProfileWeChatBindingRoute(navController)
        }
        composable(Screen.ReportCenter.route) {
            ReportCenterRoute(navController)
        }
        // title and url have no default and must be present in the route. source and activityId
        // default to legal_webview and empty, which keeps the analytics listener on the
        // legal_webview page id unless a caller passes profile_activity.
        composable(
            route = Screen.LegalWebView.route,
            arguments = listOf(
                navArgument("title") { type = NavType.StringType },
                navArgument("url") { type = NavType.StringType },
                navArgument("source") {
                    type = NavType.StringType
                    defaultValue = "legal_webview"
                },
                navArgument("activityId") {
                    type = NavType.StringType
                    defaultValue = ""
                }
            )
        ) {
            LegalWebViewRoute(navController)
        }
        composable(Screen.CoinBalance.route) {
            CoinBalanceRoute(navController)
        }
        // Subscription, tier and the plain candy wallet default source to mine when the route
        // omits it. The voice-card and voice-call wallets below use their own defaults.
        composable(
            route = Screen.Subscription.route,
            arguments = listOf(
                navArgument("source") {
                    type = NavType.StringType
                    defaultValue = "mine"
                }
            )
        ) {
            SubscriptionRoute(navController, authViewModel)
        }
        composable(
            route = Screen.SubscriptionTier.route,
            arguments = listOf(
                navArgument("initialTier") { type = NavType.StringType },
                navArgument("source") {
                    type = NavType.StringType
                    defaultValue = "mine"
                }
            )
        ) {
            SubscriptionTierRoute(navController, authViewModel)
        }
        // chatId defaults to empty, so this screen can be opened without a chat.
        composable(
            Screen.PostCreateSubscription.route,
            arguments = listOf(
                navArgument("chatId") {
                    type = NavType.StringType
                    defaultValue = ""
                }
            )
        ) {
            PostCreateSubscriptionRoute(navController, authViewModel)
        }
        composable(
            Screen.CandyWallet.route,
            arguments = listOf(
                navArgument("source") {
                    type = NavType.StringType
                    defaultValue = "mine"
                }
            )
        ) {
            CandyWalletRoute(navController)
        }
        composable(
            Screen.CandyWalletVoiceCard.route,
            arguments = listOf(
                navArgument("source") {
                    type = NavType.StringType
                    defaultValue = "voice_library"
                }
            )
        ) {
            CandyWalletVoiceCardRoute(navController)
        }
        composable(
            Screen.CandyWalletVoiceCall.route,
            arguments = listOf(
                navArgument("source") {
                    type = NavType.StringType
                    defaultValue = "chat_quick_candy"
                }
            )
        ) {
            CandyWalletVoiceCallRoute(navController)
        }
        composable(Screen.TransactionList.route) {
            TransactionListRoute(navController)
        }
        composable(Screen.TaskCenter.route) {
            TaskCenterRoute(navController)
        }
        composable(Screen.TaskInviteCode.route) {
            TaskInviteCodeRoute(navController)
        }
        composable(Screen.CheckIn.route) {
            CheckInRoute(navController)
        }
        composable(
            route = Screen.ChatDetail.route,
            arguments = listOf(navArgument("chatId") { type = NavType.StringType })
        ) {
            ChatDetailRoute(navController, authViewModel)
        }
        // Only chatId is required. roleName and roleAvatarUrl default to empty, candyBalance to 0
        // and isVipActive to false.
        composable(
            route = Screen.VoiceCallMock.route,
            arguments = listOf(
                navArgument("chatId") { type = NavType.StringType },
                navArgument("roleName") {
                    type = NavType.StringType
                    defaultValue = ""
                },
                navArgument("roleAvatarUrl") {
                    type = NavType.StringType
                    defaultValue = ""
                },
                navArgument("candyBalance") {
                    type = NavType.IntType
                    defaultValue = 0
                },
                navArgument("isVipActive") {
                    type = NavType.BoolType
                    defaultValue = false
                }
            )
        ) {
            VoiceCallMockRoute(navController)
        }
        composable(
            route = Screen.ChatSettings.route,
            arguments = listOf(navArgument("chatId") { type = NavType.StringType })
        ) {
            ChatSettingsRoute(authViewModel, navController)
        }
        composable(Screen.MyVoices.route) {
            MyVoicesRoute(navController)
        }
        composable(
            route = Screen.VoiceDetail.route,
            arguments = listOf(navArgument("voiceId") { type = NavType.StringType })
        ) {
            VoiceDetailRoute(navController)
        }
        composable(Screen.Roles.route) { RolesRoute(navController) }
        composable(
            route = Screen.CharacterShare.route,
            arguments = listOf(navArgument("roleId") { type = NavType.StringType })
        ) {
            CharacterShareRoute(navController)
        }
        composable(Screen.CustomRoleFlow.route) { CustomRoleFlowRoute(authViewModel, navController) }
        composable(Screen.MomentCompose.route) { MomentComposeRoute(navController) }
        composable(
            route = Screen.MomentDetail.route,
            arguments = listOf(navArgument("momentId") { type = NavType.StringType })
        ) {
            MomentDetailRoute(navController)
        }
        composable(Screen.MomentsNotifications.route) {
            MomentsNotificationsRoute(navController)
        }
        composable(
            route = Screen.CharacterMoments.route,
            arguments = listOf(navArgument("characterId") { type = NavType.StringType })
        ) {
            CharacterMomentsRoute(navController)
        }
        composable(
            route = Screen.EditCustomRole.route,
            arguments = listOf(navArgument("roleId") { type = NavType.StringType })
        ) {
            EditCustomRoleRoute(authViewModel, navController)
        }
        // action defaults to chat when the route does not name one.
        composable(
            route = Screen.RoleDetail.route,
            arguments = listOf(
                navArgument("roleId") { type = NavType.StringType },
                navArgument("action") {
                    type = NavType.StringType
                    defaultValue = "chat"
                }
            )
        ) { RoleDetailRoute(navController) }
        // None of the three arguments has a default, so each must appear in the route.
        composable(
            route = Screen.WeChatMpBinding.route,
            arguments = listOf(
                navArgument("roleId") { type = NavType.StringType },
                navArgument("roleName") { type = NavType.StringType },
                navArgument("roleAvatarUrl") { type = NavType.StringType }
            )
        ) {
            WeChatMpBindingRoute(navController, authViewModel)
        }
        composable(
            route = Screen.WeChatAccessMembership.route,
            arguments = listOf(
                navArgument("roleId") { type = NavType.StringType },
                navArgument("roleName") { type = NavType.StringType },
                navArgument("roleAvatarUrl") { type = NavType.StringType }
            )
        ) {
            WeChatAccessMembershipRoute(navController)
        }
    }
}

// Route pattern without query, with path placeholders replaced by "arg" and slashes by underscores
private fun String.analyticsRouteKey(): String {
    // Example: chat_detail/{chatId}?from={source} loses its query and becomes
    // chat_detail/{chatId}, then chat_detail/arg, then chat_detail_arg. Each brace group is
    // replaced separately, so two placeholders give two arg segments.
    val key = Regex("\\{[^}]+\\}").replace(substringBefore("?"), "arg").replace("/", "_")
    // A blank result, such as from an empty route, is reported as unknown rather than as an empty
    // key.
    return key.ifBlank { "unknown" }
}

/**
 * Maps a route pattern to a coarse page id. Known prefixes collapse every argument variant of a
 * screen into one id, and anything unmatched falls back to analyticsRouteKey. Checks run top to
 * bottom, and the first match wins.
 */
private fun String.analyticsPageID(): String {
    val path = substringBefore("?")
    return when {
        path.isBlank() -> "unknown"
        // Home is matched by equality with its route, not by prefix.
        path == Screen.Home.route -> "home"
        path.startsWith("legal_webview") -> "legal_webview"
        // Requiring subscription/ or the exact word keeps other routes that merely begin with
        // subscription out of this branch.
        path.startsWith("subscription/") || path == "subscription" -> "subscription"
        path.startsWith("post_create_subscription") -> "post_create_subscription"
        // This check must stay above the candy_wallet check, which also matches this prefix and
        // would otherwise swallow it.
        path.startsWith("candy_wallet_voice_card") -> "candy_wallet_voice_card"
        path.startsWith("candy_wallet") -> "candy_wallet"
        path.startsWith("character_share") -> "character_share"
        path.startsWith("edit_custom_role") -> "edit_custom_role"
        path.startsWith("role_detail") -> "role_detail"
        path.startsWith("wechat_mp_binding") -> "wechat_mp_binding"
        path.startsWith("wechat_access_membership") -> "wechat_access_membership"
        path.startsWith("chat_settings") -> "chat_settings"
        path.startsWith("voice_detail") -> "voice_detail"
        path.startsWith("chat_detail") -> "chat_detail"
        path.startsWith("voice_call_mock") -> "voice_call_mock"
        else -> path.analyticsRouteKey()
    }
}

/** Hands an ended voice call's result to the screen under the call (the chat) through its savedStateHandle. */
internal fun NavHostController.deliverVoiceCallEnded(
    paymentSource: String?,
    balanceSeconds: Int,
    candyCharged: Int,
    chargedSeconds: Int,
    durationSeconds: Int,
    eventId: String?
) {
    // Must be called while the call screen is still on top, because previousBackStackEntry is then
    // the chat beneath it. After the call screen is popped, a different entry would receive the
    // values. When there is no previous entry, nothing is written.
    val handle = previousBackStackEntry?.savedStateHandle ?: return
    // All six values are written on every call, including null strings, so a newer call's result
    // fully replaces an unread older one.
    handle[VoiceCallEndedPaymentSourceKey] = paymentSource
    handle[VoiceCallEndedBalanceSecondsKey] = balanceSeconds
    handle[VoiceCallEndedCandyChargedKey] = candyCharged
    handle[VoiceCallEndedChargedSecondsKey] = chargedSeconds
    handle[VoiceCallEndedDurationSecondsKey] = durationSeconds
    handle[VoiceCallEndedEventIdKey] = eventId
}

/**
 * The chat (chat_detail/{chatId}). The screen runs through its restart holder
 * (MissingChatScreenContent for a chat without an id); an ended voice call's result is read from this entry's savedStateHandle
 * and removed once the screen has shown it.
 */
@Composable
internal fun androidx.compose.animation.AnimatedContentScope.ChatDetailRoute(
    navController: NavHostController,
    authViewModel: AuthViewModel?
) {
    val entry = currentEntry()
    // A missing chatId becomes an empty string through orEmpty, and that later selects
    // MissingChatScreenContent. The id is decoded once here and reused for the settings and
    // voice-call routes.
    val chatId = Uri.decode(entry.arguments?.getString("chatId").orEmpty())
    val handle = entry.savedStateHandle
    val onBack = { navController.popBackStack(); Unit }
    val onOpenChatSettings = { navController.navigate(Screen.ChatSettings.createRoute(chatId)) }
    // These callbacks take Any? and cast their arguments, so callers must pass Strings here, and
    // an Int and a Boolean for the voice call. A value of another type throws ClassCastException.
    val onOpenRoleDetail = { roleId: Any? -> navController.navigate(Screen.RoleDetail.createRoute(roleId as String)) }
    val onOpenWeChatBinding = { id: Any?, name: Any?, avatar: Any? ->
        navController.navigate(Screen.WeChatMpBinding.createRoute(id as String, name as String, avatar as String?))
    }
    val onOpenWeChatAccessMembership = { id: Any?, name: Any?, avatar: Any? ->
        navController.navigate(Screen.WeChatAccessMembership.createRoute(id as String, name as String, avatar as String?))
    }
    val onOpenVoiceCall = { name: Any?, avatar: Any?, candyBalance: Any?, isVip: Any? ->
        navController.navigate(
            Screen.VoiceCallMock.createRoute(chatId, name as String, avatar as String, candyBalance as Int, isVip as Boolean)
        )
    }
    // Only a voiceCall value of exactly true takes the voice-call branch. null, false or any other
    // value opens the ordinary wallet or subscription.
    val onOpenWallet = { source: Any?, voiceCall: Any? ->
        if (voiceCall == true) {
            navController.navigateToVoiceCallWalletOrSubscription(source as String)
        } else {
            navController.navigateToCandyWalletOrSubscription(source as String)
        }
    }
    val onOpenSubscription = { source: Any? -> navController.navigate(Screen.Subscription.createRoute(source as String)) }
    // The character's phone has no screen in this version (AppFeatureFlags.phoneInspectEnabled stays off).
    val onOpenPhone = {}
    // Links opened from the chat always report chat_official_link as their source.
    val onOpenLegalWebView = { title: Any?, url: Any? ->
        navController.navigate(Screen.LegalWebView.createRoute(title as String, url as String, "chat_official_link"))
    }
    // Only the character id is used; the other two arguments are accepted and dropped.
    val onOpenCharacterMoments = { characterId: Any?, _: Any?, _: Any? ->
        navController.navigate(Screen.CharacterMoments.createRoute(characterId as String))
    }
    // Removes all six keys together, so returning to the chat or recomposing it does not show the
    // same call result again.
    val onVoiceCallEndedConsumed = {
        listOf(
            VoiceCallEndedPaymentSourceKey, VoiceCallEndedBalanceSecondsKey, VoiceCallEndedCandyChargedKey,
            VoiceCallEndedChargedSecondsKey, VoiceCallEndedDurationSecondsKey, VoiceCallEndedEventIdKey
        ).forEach { handle.remove<Any>(it) }
    }
    // Absent values read as null for the two strings and 0 for the numbers. So when no call has
    // ended, the screen gets null, 0, 0, 0, 0, null.
    val paymentSource = handle.get<String>(VoiceCallEndedPaymentSourceKey)
    val balanceSeconds = handle.get<Int>(VoiceCallEndedBalanceSecondsKey) ?: 0
    val candyCharged = handle.get<Int>(VoiceCallEndedCandyChargedKey) ?: 0
    val chargedSeconds = handle.get<Int>(VoiceCallEndedChargedSecondsKey) ?: 0
    val durationSeconds = handle.get<Int>(VoiceCallEndedDurationSecondsKey) ?: 0
    val eventId = handle.get<String>(VoiceCallEndedEventIdKey)
    // Both branches receive identical arguments; the choice depends only on whether chatId is
    // blank.
    val screen: (androidx.compose.runtime.Composer, Int) -> Any? = if (chatId.isBlank()) {
        com.meldabex.moodly.ui.screens.MissingChatScreenContent(
            chatId, onBack, onOpenChatSettings, onOpenRoleDetail, onOpenWeChatBinding, onOpenWeChatAccessMembership,
            onOpenVoiceCall, onOpenWallet, onOpenSubscription, onOpenPhone, onOpenLegalWebView, onOpenCharacterMoments,
            paymentSource, balanceSeconds, candyCharged, chargedSeconds, durationSeconds, eventId,
            onVoiceCallEndedConsumed, null, authViewModel, null, 0, 0, 0, 0
        )
    } else {
        com.meldabex.moodly.ui.screens.ChatDetailScreenContent(
            chatId, onBack, onOpenChatSettings, onOpenRoleDetail, onOpenWeChatBinding, onOpenWeChatAccessMembership,
            onOpenVoiceCall, onOpenWallet, onOpenSubscription, onOpenPhone, onOpenLegalWebView, onOpenCharacterMoments,
            paymentSource, balanceSeconds, candyCharged, chargedSeconds, durationSeconds, eventId,
            onVoiceCallEndedConsumed, null, authViewModel, null, 0, 0, 0, 0
        )
    }
    screen(androidx.compose.runtime.currentComposer, 0)
}
