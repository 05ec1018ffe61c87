package com.meldabex.moodly.integration.analytics

import android.util.Log

/** Stand-in for the analytics service: every page show and event is written to the log. */
object GlobalAnalytics {
    private const val TAG = "GlobalAnalytics"

    /** Lower-case letters, digits and underscores only; blank input gives [fallback]. */
    fun stableName(value: String?, fallback: String): String {
        val name = value.orEmpty().trim().lowercase().replace(Regex("[^a-z0-9]+"), "_").trim('_')
        return name.ifBlank { fallback }
    }

    fun trackPageShow(pageId: String, routeName: String, source: String) {
        Log.i(TAG, "page_show page=$pageId route=$routeName source=$source")
    }

    fun trackEvent(name: String, params: Map<String, Any?>) {
        Log.i(TAG, "event $name $params")
    }
}
