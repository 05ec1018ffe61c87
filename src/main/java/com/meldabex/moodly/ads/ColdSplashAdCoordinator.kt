/*
 * Injectable singleton whose showBeforeHome ignores its activity and config, shows nothing and
 * returns Unit.
 */
package com.meldabex.moodly.ads

import android.app.Activity

import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class ColdSplashAdCoordinator @Inject constructor() {
    suspend fun showBeforeHome(activity: Activity?, config: ColdSplashAdConfig?) = Unit
}
