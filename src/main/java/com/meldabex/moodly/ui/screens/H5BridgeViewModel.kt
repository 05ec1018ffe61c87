/*
 * Backs the H5 bridge: it uploads images the page asks for, sets the user's avatar, counts reload
 * requests and saves web images to the gallery. A picked Uri is read into an
 * H5BridgeImageSelection on the IO dispatcher and uploaded through AuthApiService, and the
 * returned url goes to updateAvatar; uploadAvatarSelection chains these steps and stops at the
 * first failure. Reload requests are a growing counter in a StateFlow that the web screen watches.
 */
package com.meldabex.moodly.ui.screens

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.lifecycle.ViewModel
import com.meldabex.moodly.core.Resource
import com.meldabex.moodly.data.network.AuthApiService
import com.meldabex.moodly.data.network.toUserFacingMessage
import dagger.hilt.android.lifecycle.HiltViewModel
import java.io.File
import java.io.IOException
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class H5BridgeImageSelection(val fileName: String, val mimeType: String, val bytes: ByteArray)

@HiltViewModel
class H5BridgeViewModel @Inject constructor(private val api: AuthApiService) : ViewModel() {
    /**
     * Starts at 0; a StateFlow emits only on change, so bumping the count is what lets each
     * request through.
     */
    private val _reloadRequests = MutableStateFlow(0)

    /** The H5 screen reloads its WebView each time the count grows. */
    val reloadRequests: StateFlow<Int> = _reloadRequests.asStateFlow()

    /**
     * Failures become Resource.error with a user-facing message instead of throwing; a response
     * without url yields success with an empty string.
     */
    suspend fun uploadImage(sel: H5BridgeImageSelection): Resource<String> = try {
        val body = sel.bytes.toRequestBody(sel.mimeType.toMediaTypeOrNull())
        Resource.success(api.uploadImage(MultipartBody.Part.createFormData("file", sel.fileName, body))["url"].orEmpty())
    } catch (e: Exception) {
        Resource.error(throwable = e, message = e.toUserFacingMessage())
    }

    /**
     * Any exception from the call maps to false; the response itself is not inspected.
     */
    suspend fun updateAvatar(avatarUrl: String): Boolean =
        runCatching { api.updateAvatar(mapOf("avatar_url" to avatarUrl)) }.isSuccess

    fun reload() {
        // Each call raises the count by one, e.g. 0 to 1, which the screen takes as a reload.
        _reloadRequests.value++
    }
}

/** Null when the content cannot be read or is empty. */
suspend fun Uri.toH5BridgeImageSelection(context: Context): H5BridgeImageSelection? = withContext(Dispatchers.IO) {
    val resolver = context.contentResolver
    val uri = this@toH5BridgeImageSelection
    // A failed open and a null stream both fold into null.
    val bytes = runCatching { resolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull()
    if (bytes == null || bytes.isEmpty()) null
    else H5BridgeImageSelection(lastPathSegment ?: "image.jpg", resolver.getType(uri) ?: "image/jpeg", bytes)
}

/** Uploads the picked image and makes it the user's avatar; false when any step fails. */
suspend fun uploadAvatarSelection(context: Context, uri: Uri, vm: H5BridgeViewModel): Boolean {
    val selection = uri.toH5BridgeImageSelection(context) ?: return false
    // Anything but Resource.Success, or success with null data, stops here with false.
    val url = (vm.uploadImage(selection) as? Resource.Success)?.data ?: return false
    // A blank url counts as failure, so updateAvatar is never called with an empty avatar.
    return url.isNotBlank() && vm.updateAvatar(url)
}

internal data class H5ImageDownloadRequest(val url: String, val fileName: String, val callbackId: String)

/** Downloads the image into the gallery (Pictures/Moodly; before Android 10 the app's pictures). */
internal suspend fun saveH5ImageToGallery(context: Context, url: String, fileName: String): Result<Uri> =
    withContext(Dispatchers.IO) {
        runCatching {
            // A new OkHttpClient is built per call; a non-2xx response becomes an IOException
            // carrying the status code, which runCatching returns as a failed Result.
            val bytes = OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use {
                if (!it.isSuccessful) throw IOException("HTTP ${it.code}")
                it.body!!.bytes()
            }
            // Android 10 (API 29) and later insert into MediaStore under Pictures/Moodly; older
            // versions write into the app's own external pictures folder.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val values = ContentValues().apply {
                    put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
                    put(MediaStore.Images.Media.RELATIVE_PATH, "${Environment.DIRECTORY_PICTURES}/Moodly")
                }
                // A null from insert or openOutputStream throws, and runCatching turns that into a
                // failed Result.
                val uri = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)!!
                context.contentResolver.openOutputStream(uri)!!.use { it.write(bytes) }
                uri
            } else {
                val file = File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), fileName)
                // An existing file with the same name is overwritten.
                file.writeBytes(bytes)
                Uri.fromFile(file)
            }
        }
    }
