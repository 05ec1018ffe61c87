package com.meldabex.moodly.ui.screens

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import androidx.lifecycle.ViewModel
import com.meldabex.moodly.core.Resource
import com.meldabex.moodly.data.network.H5ApiService
import com.meldabex.moodly.data.network.toUserFacingMessage
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/** An image read from the device, ready to upload. */
class H5BridgeImageSelection(
    val fileName: String,
    val mimeType: String,
    val bytes: ByteArray,
)

@HiltViewModel
class H5BridgeViewModel @Inject constructor(
    private val api: H5ApiService,
) : ViewModel() {
    private val _reloadRequests = MutableStateFlow(0)

    /** Counts reload requests; the H5 screen reloads its WebView each time the count grows. */
    val reloadRequests: StateFlow<Int> = _reloadRequests.asStateFlow()

    /** Uploads the image and gives the URL the server serves it from. */
    suspend fun uploadImage(sel: H5BridgeImageSelection): Resource<String> = try {
        val part = MultipartBody.Part.createFormData(
            "file",
            sel.fileName,
            sel.bytes.toRequestBody(sel.mimeType.toMediaTypeOrNull())
        )
        Resource.success(api.uploadImage(part).url.orEmpty())
    } catch (e: Exception) {
        Resource.error(throwable = e, message = e.toUserFacingMessage())
    }

    /** Sets the signed-in user's avatar to [avatarUrl]; true when the server accepted it. */
    suspend fun updateAvatar(avatarUrl: String): Boolean = try {
        api.updateAvatar(mapOf("avatar_url" to avatarUrl))
        true
    } catch (e: Exception) {
        false
    }

    fun reload() {
        _reloadRequests.update { it + 1 }
    }
}

/**
 * Reads the bytes, MIME type and file name behind this uri. Null when the content cannot be read
 * or is empty.
 */
suspend fun Uri.toH5BridgeImageSelection(context: Context): H5BridgeImageSelection? =
    withContext(Dispatchers.IO) {
        val resolver = context.contentResolver
        val bytes = runCatching {
            resolver.openInputStream(this@toH5BridgeImageSelection)?.use { it.readBytes() }
        }.getOrNull()
        if (bytes == null || bytes.isEmpty()) return@withContext null
        val displayName = runCatching {
            resolver.query(this@toH5BridgeImageSelection, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
        }.getOrNull()
        val fileName = displayName?.takeIf { it.isNotBlank() }
            ?: lastPathSegment?.substringAfterLast('/')?.takeIf { it.isNotBlank() }
            ?: "image_${System.currentTimeMillis()}.jpg"
        val mimeType = resolver.getType(this@toH5BridgeImageSelection)
            ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.substringAfterLast('.', "").lowercase())
            ?: "image/jpeg"
        H5BridgeImageSelection(fileName = fileName, mimeType = mimeType, bytes = bytes)
    }

/**
 * Uploads the picked image and makes it the user's avatar. False when the image cannot be read,
 * the upload fails or the server refuses the new avatar.
 */
suspend fun uploadAvatarSelection(context: Context, uri: Uri, vm: H5BridgeViewModel): Boolean {
    val selection = uri.toH5BridgeImageSelection(context) ?: return false
    val uploaded = vm.uploadImage(selection) as? Resource.Success ?: return false
    val url = uploaded.data.trim()
    return url.isNotBlank() && vm.updateAvatar(url)
}
