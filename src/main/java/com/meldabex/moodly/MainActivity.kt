/*
 * Starting activity. It shows the Compose UI under AppTheme with a navigation controller. On first
 * launch and on each intent delivered to the running activity, it passes any push target found in
 * the intent extras to PushNavigationStore.
 */
package com.meldabex.moodly

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.navigation.compose.rememberNavController
import com.meldabex.moodly.integration.push.PushNavigationStore
import com.meldabex.moodly.navigation.MoodlyNavHost
import com.meldabex.moodly.ui.theme.AppTheme
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint(ComponentActivity::class)
class MainActivity : Hilt_MainActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The target is offered before setContent, so it is already stored when the UI first
        // composes.
        offerPushTarget(intent)
        setContent {
            AppTheme { MoodlyNavHost(rememberNavController()) }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        offerPushTarget(intent)
    }

    /** A notification tap (the push stand-in) leaves its target for Home to open. */
    private fun offerPushTarget(intent: Intent?) {
        // Both extras are required; if the type or the id is missing, nothing is offered.
        val type = intent?.getStringExtra("push_type") ?: return
        val targetId = intent.getStringExtra("push_target_id") ?: return
        PushNavigationStore.offer(PushNavigationStore.PushTarget(type, targetId))
    }
}
