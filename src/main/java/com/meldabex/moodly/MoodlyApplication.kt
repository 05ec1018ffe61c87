package com.meldabex.moodly

import android.app.Application
import dagger.hilt.android.HiltAndroidApp

// No Hilt Gradle plugin: the real superclass is named in the annotation.
@HiltAndroidApp(Application::class)
class MoodlyApplication : Hilt_MoodlyApplication()
