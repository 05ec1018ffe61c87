/*
 * Wraps the two sticker endpoints of MessageApiService so each answers a Resource. Adding a
 * sticker answers the whole updated library, which the caller can show in place of the old one.
 */
package com.meldabex.moodly.data.repository

import com.meldabex.moodly.core.Resource
import com.meldabex.moodly.data.model.AddStickerRequest
import com.meldabex.moodly.data.model.StickerLibraryResponse
import com.meldabex.moodly.data.network.MessageApiService
import com.meldabex.moodly.data.network.toUserFacingMessage
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton

/** The user's sticker library: the built-in stickers and the ones they added. */
@Singleton
class StickerRepository @Inject constructor(
    private val messageApiService: MessageApiService
) {
    suspend fun getLibrary(): Resource<StickerLibraryResponse> = call { messageApiService.getStickerLibrary() }

    suspend fun addSticker(name: String, keyword: String, url: String): Resource<StickerLibraryResponse> =
        call { messageApiService.addSticker(AddStickerRequest(name = name, keyword = keyword, url = url)) }

    /**
     * Cancellation is rethrown before the general catch, so a cancelled coroutine stops instead of
     * reporting an error to the user. Any other Exception becomes an error Resource.
     */
    private suspend fun <T> call(block: suspend () -> T): Resource<T> = try {
        Resource.success(block())
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Resource.error(throwable = e, message = e.toUserFacingMessage())
    }
}
