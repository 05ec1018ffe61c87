/*
 * Handles the result of an image pick for the avatar. Only the first Uri is used: it is shown as
 * pending while it uploads in the given scope, and it is cleared with a page reload once the
 * upload reports success.
 */
package com.meldabex.moodly.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AvatarPickedHandler(
    val scope: CoroutineScope,
    val pendingAvatarUri: MutableState<Uri?>,
    val isUploadingAvatar: MutableState<Boolean>,
    val context: Context,
    val h5BridgeViewModel: H5BridgeViewModel,
) : Function1<List<Uri>, Unit> {
    override fun invoke(uris: List<Uri>): Unit {
        // An empty selection leaves both the pending Uri and the uploading flag as they were.
        if (uris.isEmpty()) {
            return
        }
        val first = uris.first()
        pendingAvatarUri.value = first
        isUploadingAvatar.value = true
        scope.launch {
            try {
                if (uploadAvatarSelection(context, first, h5BridgeViewModel)) {
                    pendingAvatarUri.value = null
                    h5BridgeViewModel.reload()
                }
            } finally {
                // This runs on success, failure or cancellation, so the uploading flag is always
                // reset. A failed upload keeps pendingAvatarUri set.
                isUploadingAvatar.value = false
            }
        }
    }
}
