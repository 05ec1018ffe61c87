/*
 * Destinations for the profile and its sub-pages. ProfileRoute collects AuthViewModel events and
 * builds ProfileScreenRestart with one navigation lambda per entry. The personal-info page and the
 * WeChat binding page only get a back action and the auth view model, and they use the shared one
 * when it is given.
 */
package com.meldabex.moodly.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.Modifier
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavHostController
import com.meldabex.moodly.ui.auth.AuthViewModel
import com.meldabex.moodly.ui.screens.PersonalInfoScreen
import com.meldabex.moodly.ui.screens.ProfileScreenRestart
import com.meldabex.moodly.ui.screens.WeChatMpBindingScreen
import com.meldabex.moodly.ui.screens.handleAuthEvent

/** The profile; logging out leads back to login with nothing left on the back stack. */
@Composable
internal fun AnimatedContentScope.ProfileRoute(navController: NavHostController, authViewModel: AuthViewModel?) {
    val viewModel = authViewModel ?: hiltViewModel()
    // Keyed on the view model, so collection restarts only when a different instance is used. Each
    // event passes through handleAuthEvent, whose lambda makes the move to login.
    LaunchedEffect(viewModel) {
        viewModel.events.collect { event ->
            handleAuthEvent(event) {
                navController.navigate(Screen.Login.route) {
                    // popUpTo the graph's own id with inclusive removes every entry, the start
                    // destination included. Back from login then leaves the app instead of
                    // returning to the profile.
                    popUpTo(navController.graph.id) { inclusive = true }
                }
            }
        }
    }
    // The arguments are positional, so their order must match the parameters of
    // ProfileScreenRestart. The lambdas that receive values call toString before building routes.
    // A null activityId stays null, and createRoute then encodes it as an empty string.
    ProfileScreenRestart(
        { navController.navigate(Screen.PersonalInfo.route) },
        { navController.navigate(Screen.YouthMode.route) },
        { navController.navigate(Screen.AboutUs.route) },
        { navController.navigate(Screen.ReportCenter.route) },
        { navController.navigate(Screen.ProfileWeChatBinding.route) },
        { navController.navigate(Screen.MyVoices.route) },
        { navController.navigate(Screen.CandyWallet.createRoute("mine")) },
        { navController.navigate(Screen.CheckIn.route) },
        { navController.navigate(Screen.TaskCenter.route) },
        { navController.navigate(Screen.RealNameAuthStatus.route) },
        { source -> navController.navigate(Screen.Subscription.createRoute(source.toString())) },
        { title, url, activityId ->
            navController.navigate(
                Screen.LegalWebView.createRoute(title.toString(), url.toString(), "profile_activity", activityId?.toString())
            )
        },
        viewModel::logout,
        viewModel,
        Modifier,
        hiltViewModel(),
        hiltViewModel(),
        hiltViewModel(),
        hiltViewModel(),
        0,
        0,
        0,
    ).invoke(currentComposer, 0)
}

@Composable
internal fun AnimatedContentScope.PersonalInfoRoute(navController: NavHostController, authViewModel: AuthViewModel?) {
    PersonalInfoScreen(
        onBack = { navController.popBackStack() },
        authViewModel = authViewModel ?: hiltViewModel()
    )
}

@Composable
internal fun AnimatedContentScope.WeChatMpBindingRoute(navController: NavHostController, authViewModel: AuthViewModel?) {
    // Opening membership from this page tags the subscription route with the source
    // "wechat_mp_binding".
    WeChatMpBindingScreen(
        onBack = { navController.popBackStack() },
        onOpenSubscription = { navController.navigate(Screen.Subscription.createRoute("wechat_mp_binding")) },
        authViewModel = authViewModel ?: hiltViewModel()
    )
}
