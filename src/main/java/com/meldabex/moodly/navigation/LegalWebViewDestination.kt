/*
 * Shows a web page of legal text, reading title, url, source and activity id from the back stack
 * entry's arguments and passing them to LegalWebViewScreen. Links inside the page can push another
 * LegalWebView route, which stacks pages so back returns one page at a time. They can also hand a
 * route and parameter map to openH5NativeRoute on the controller.
 */
package com.meldabex.moodly.navigation

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.meldabex.moodly.ui.screens.LegalWebViewScreen

class LegalWebViewDestination(
    private val navController: NavHostController
) {

    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // Each argument is percent-decoded with Uri.decode, so "a%20b" becomes "a b". A missing
        // title or url becomes an empty string rather than null.
        val title = backStackEntry.arguments
            ?.getString("title")
            ?.let { Uri.decode(it) }
            .orEmpty()
        val url = backStackEntry.arguments
            ?.getString("url")
            ?.let { Uri.decode(it) }
            .orEmpty()
        // Without a source argument, the page reports itself as "legal_webview".
        val source = backStackEntry.arguments
            ?.getString("source")
            ?.let { Uri.decode(it) }
            ?: "legal_webview"
        // A blank activity id is treated as absent
        val activityId = backStackEntry.arguments
            ?.getString("activityId")
            ?.let { Uri.decode(it) }
            ?.ifBlank { null }
        val onBack = remember<() -> Unit>(navController) {
            { navController.popBackStack() }
        }
        // All callbacks are remembered against navController, so their identity changes only when
        // the controller does.
        val onLegalWebView = remember(navController) {
            { nextTitle: String, nextUrl: String, nextSource: String, nextActivityId: String? ->
                navController.navigate(
                    Screen.LegalWebView.createRoute(
                        nextTitle,
                        nextUrl,
                        nextSource,
                        nextActivityId
                    )
                )
            }
        }
        val onOpenNativeRoute = remember(navController) {
            { route: String, params: Map<String, Any?> ->
                navController.openH5NativeRoute(route, params)
            }
        }

        LegalWebViewScreen(
            title = title,
            url = url,
            source = source,
            activityId = activityId,
            onBack = onBack,
            onLegalWebView = onLegalWebView,
            onOpenNativeRoute = onOpenNativeRoute
        )
    }
}

@Composable
internal fun AnimatedContentScope.LegalWebViewRoute(navController: NavHostController) {
    LegalWebViewDestination(navController)(this, currentEntry())
}
