/*
 * Unit tests of MessageRepositoryImpl's rules, with a proxy API, a proxy DAO and a real store of
 * locally hidden messages. They cover when a failed send is retried, which messages a page drops,
 * how the next-page cursor is picked, and how a cached notice found only on this device is merged
 * into the first page.
 */
package com.meldabex.moodly.chat

import androidx.test.core.app.ApplicationProvider
import com.meldabex.moodly.core.Resource
import com.meldabex.moodly.data.local.LocallyDeletedMessageDataSource
import com.meldabex.moodly.data.local.MessageDao
import com.meldabex.moodly.data.local.toEntity
import com.meldabex.moodly.data.model.Message
import com.meldabex.moodly.data.model.MessageListResponse
import com.meldabex.moodly.data.model.SendMessageResponse
import com.meldabex.moodly.data.network.MessageApiService
import com.meldabex.moodly.data.repository.MessageRepositoryImpl
import java.lang.reflect.Proxy
import kotlinx.coroutines.test.runTest
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException
import retrofit2.Response

/** MessageRepositoryImpl's rules, against a fake API and a fake cache. */
@RunWith(RobolectricTestRunner::class)
class MessageRepositoryRulesTest {
    /**
     * Builds a dynamic proxy for interface T. Every call is answered by name only, with the
     * arguments ignored. A runtime exception thrown by answer, such as HttpException, reaches the
     * caller as it is.
     */
    private inline fun <reified T> fake(crossinline answer: (String) -> Any?): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, _ -> answer(method.name) } as T

    /**
     * The DAO fake returns the cached messages as entities of chat "c" for getLatest, an empty
     * list for any other get method, and Unit for everything else. Every method of the API fake is
     * answered by api.
     */
    private fun repository(cached: List<Message> = emptyList(), api: (String) -> Any?) = MessageRepositoryImpl(
        fake(api),
        fake<MessageDao> { if (it == "getLatest") cached.map { m -> m.toEntity("c") } else if (it.startsWith("get")) emptyList<Any>() else Unit },
        LocallyDeletedMessageDataSource(ApplicationProvider.getApplicationContext())
    )

    /**
     * An HTTP error with the given status and an empty JSON body.
     */
    private fun failure(code: Int) = HttpException(Response.error<Any>(code, "{}".toResponseBody()))

    /**
     * Sends a text turn in chat "c" with a fixed client id, so attempts can be counted by calls to
     * the API fake.
     */
    private suspend fun MessageRepositoryImpl.send() = sendMessage("c", "client-1", "你好", "text", null, emptyList(), null, null, true)

    @Test
    fun aTurnIsRetriedOnlyWhenTheServerMayHaveTakenIt() = runTest {
        var attempts = 0
        val sent = SendMessageResponse(userMessage = Message(id = "u1", role = "user", content = "你好"))
        // The first attempt fails with 503 and the second returns the response. The send succeeds
        // with the server's user message after exactly 2 calls.
        val busy = repository { attempts++; if (attempts == 1) throw failure(503) else sent }
        assertEquals("u1", (busy.send() as Resource.Success).data.userMessage.id)
        assertEquals(2, attempts)
        attempts = 0
        // A 422 fails on the first call and is not retried, so the error comes back after 1 call.
        val refused = repository { attempts++; throw failure(422) }
        assertEquals(true, refused.send() is Resource.Error)
        assertEquals(1, attempts)
    }

    @Test
    fun pagesDropCallTurnsAndHiddenMessagesButPageOnFromTheServersOldest() = runTest {
        val page = listOf(
            Message(id = "turn", contentType = "voice_call_turn", createdAt = 1),
            Message(id = "a", createdAt = 2), Message(id = "hidden", createdAt = 3), Message(id = "b", createdAt = 4)
        )
        // has_more is true, so the result has to name where the next page starts.
        val repository = repository { MessageListResponse(page, has_more = true) }
        repository.hideMessagesLocally("c", listOf("hidden"))
        val result = (repository.fetchMessages("c", "older-than", 20) as Resource.Success).data
        assertEquals(listOf("a", "b"), result.items.map { it.id })
        // The cursor is the server page's oldest message (createdAt 1), even though it is the
        // voice-call turn that was dropped from the items.
        assertEquals("turn", result.nextBeforeId)
    }

    @Test
    fun theFirstPageKeepsACachedNoticeThatOnlyThisDeviceHas() = runTest {
        // A system notice flagged as local input moderation, present only in the cache.
        val notice = Message(id = "local", role = "system", createdAt = 5, extra = mapOf("local_moderation" to true, "moderation_scope" to "input"))
        val repository = repository(cached = listOf(Message(id = "a", createdAt = 2), notice)) {
            MessageListResponse(listOf(Message(id = "a", createdAt = 2), Message(id = "b", createdAt = 4)))
        }
        val result = (repository.fetchMessages("c", null, 20) as Resource.Success).data
        // The server's page does not have the notice, but it is kept and ordered by createdAt,
        // which puts it after b (5 after 4).
        assertEquals(listOf("a", "b", "local"), result.items.map { it.id })
    }
}
