package com.meldabex.moodly.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

// Pointer input for the add-sticker dialog: taps are detected and ignored.
internal val detectStickerTaps: suspend PointerInputScope.() -> Unit = {
    detectTapGestures(onTap = {})
}
