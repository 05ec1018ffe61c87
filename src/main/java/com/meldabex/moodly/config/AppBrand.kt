/*
 * Lists the supported app brands, each paired with a lowercase wireValue string.
 */
package com.meldabex.moodly.config

enum class AppBrand(val wireValue: String) {
    LOVEE("lovee"),
    BIMOO("bimoo")
}
