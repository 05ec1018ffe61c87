package com.meldabex.moodly.ui.screens

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/** A page's request to save the image at [url] as [fileName], answered to [callbackId]. */
internal data class H5ImageDownloadRequest(
    val url: String,
    val fileName: String,
    val callbackId: String,
)

private val imageDownloadClient by lazy { OkHttpClient() }

/**
 * Downloads the image at [url] and saves it to the gallery (Pictures/Moodly). Where MediaStore
 * cannot take it (before Android 10, or when the insert is refused) the image is written to the
 * app's own pictures directory. The result holds the saved image's uri.
 */
internal suspend fun saveH5ImageToGallery(context: Context, url: String, fileName: String): Result<Uri> =
    withContext(Dispatchers.IO) {
        runCatching {
            val (bytes, mimeType) = imageDownloadClient.newCall(Request.Builder().url(url).build()).execute().use { response ->
                if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
                response.body!!.bytes() to (response.header("Content-Type")?.substringBefore(';') ?: "image/jpeg")
            }
            val mediaStoreUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                writeToMediaStore(context, bytes, mimeType, fileName)
            } else {
                null
            }
            mediaStoreUri ?: writeToAppPictures(context, bytes, fileName)
        }
    }

private fun writeToMediaStore(context: Context, bytes: ByteArray, mimeType: String, fileName: String): Uri? {
    val resolver = context.contentResolver
    val values = ContentValues().apply {
        put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
        put(MediaStore.Images.Media.MIME_TYPE, mimeType)
        put(MediaStore.Images.Media.RELATIVE_PATH, "${Environment.DIRECTORY_PICTURES}/Moodly")
        put(MediaStore.Images.Media.IS_PENDING, 1)
    }
    val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return null
    resolver.openOutputStream(uri)?.use { it.write(bytes) } ?: throw IOException("cannot write $uri")
    resolver.update(uri, ContentValues().apply { put(MediaStore.Images.Media.IS_PENDING, 0) }, null, null)
    return uri
}

private fun writeToAppPictures(context: Context, bytes: ByteArray, fileName: String): Uri {
    val dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: File(context.filesDir, "Pictures")
    dir.mkdirs()
    val file = File(dir, fileName.substringAfterLast('/'))
    file.writeBytes(bytes)
    return Uri.fromFile(file)
}
