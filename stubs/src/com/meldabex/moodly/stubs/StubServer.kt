// Stand-in for the app's backend, which cannot be had here: a small HTTP server on 127.0.0.1 that
// keeps its state in memory. Each area of the app registers its endpoints from its own *Stub file.
package com.meldabex.moodly.stubs

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/** An error answered as HTTP [status] with the body {"code": code, "msg": msg}. */
class StubError(val status: Int, val msg: String, val code: Int = status) : RuntimeException(msg)

sealed class StubReply {
    class Json(val body: Any?, val status: Int = 200) : StubReply()
    class Bytes(val body: ByteArray, val contentType: String, val headers: Map<String, String> = emptyMap()) : StubReply()
}

/** One uploaded file part of a multipart request. */
class StubPart(val name: String, val fileName: String?, val contentType: String?, val bytes: ByteArray)

class StubCall(
    val server: StubServer,
    val method: String,
    val path: String,
    val pathParams: Map<String, String>,
    val query: Map<String, String>,
    val headers: Map<String, String>,
    val body: ByteArray
) {
    fun json(): JsonObject =
        if (body.isEmpty()) JsonObject() else JsonParser.parseString(String(body)).asJsonObject

    fun <T> body(type: Class<T>): T = server.gson.fromJson(String(body), type)

    fun param(name: String): String = pathParams[name] ?: throw StubError(400, "missing $name")

    /** The signed-in user of the Authorization header, or null. */
    val user: StubUser?
        get() = headers["authorization"]?.removePrefix("Bearer ")?.let { server.tokens[it] }?.let { server.users[it] }

    fun requireUser(): StubUser = user ?: throw StubError(401, "登录已失效，请重新登录")

    /** The file parts of a multipart/form-data body. */
    fun parts(): List<StubPart> {
        val type = headers["content-type"].orEmpty()
        val boundary = type.substringAfter("boundary=", "").trim('"')
        if (boundary.isEmpty()) return emptyList()
        val text = String(body, Charsets.ISO_8859_1)
        return text.split("--$boundary").mapNotNull { chunk ->
            val headerEnd = chunk.indexOf("\r\n\r\n")
            if (headerEnd < 0) return@mapNotNull null
            val head = chunk.substring(0, headerEnd)
            val content = chunk.substring(headerEnd + 4).removeSuffix("\r\n")
            val disposition = head.lines().firstOrNull { it.startsWith("Content-Disposition", true) }.orEmpty()
            StubPart(
                name = Regex("name=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1).orEmpty(),
                fileName = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1),
                contentType = head.lines().firstOrNull { it.startsWith("Content-Type", true) }?.substringAfter(":")?.trim(),
                bytes = content.toByteArray(Charsets.ISO_8859_1)
            )
        }
    }
}

data class StubUser(
    val id: String,
    val phone: String?,
    var nickname: String,
    var avatarUrl: String? = null,
    var isVip: Boolean = false,
    var vipExpireAt: Long? = null,
    var realName: String? = null,
    var idNumber: String? = null,
    var weChatBound: Boolean = false,
    val inviteCode: String = id.takeLast(6).uppercase(),
    var candy: Int = 0,
    var voiceCallSeconds: Int = 0,
    val transactions: MutableList<Map<String, Any?>> = CopyOnWriteArrayList()
) {
    fun toJson(): Map<String, Any?> = mapOf(
        "id" to id, "phone" to phone, "nickname" to nickname, "avatar_url" to avatarUrl,
        "is_vip" to isVip, "vip_expire_at" to vipExpireAt,
        "real_name_verified" to (idNumber != null),
        "real_name_masked" to realName?.let { it.take(1) + "*".repeat((it.length - 1).coerceAtLeast(1)) },
        "id_number_masked" to idNumber?.let { it.take(3) + "*".repeat(it.length - 7) + it.takeLast(4) },
        "wechat_bound" to weChatBound, "invite_code" to inviteCode
    )
}

/** A character (role): seeded from stubs/data/roles.json, or created by a user. */
data class StubRole(
    val id: String,
    var name: String,
    var persona: String,
    var avatarUrl: String? = null,
    var voiceId: String? = null,
    val ownerId: String? = null
)

data class StubChat(
    val id: String,
    val userId: String,
    val roleId: String,
    val messages: MutableList<MutableMap<String, Any?>> = CopyOnWriteArrayList(),
    val settings: MutableMap<String, Any?> = ConcurrentHashMap()
)

class StubServer(private val dataDir: File = File("stubs/data")) {
    val gson: Gson = GsonBuilder().serializeNulls().create()
    private val routes = CopyOnWriteArrayList<Triple<String, Regex, (StubCall) -> StubReply>>()
    private val routeParams = ConcurrentHashMap<Regex, List<String>>()
    private var http: HttpServer? = null

    // Shared state, used by the areas' stubs.
    val users = ConcurrentHashMap<String, StubUser>()
    val tokens = ConcurrentHashMap<String, String>()
    val roles = ConcurrentHashMap<String, StubRole>()
    val chats = ConcurrentHashMap<String, StubChat>()
    val files = ConcurrentHashMap<String, Pair<String, ByteArray>>()
    /** The SMS stand-in: every code "sent" is logged here as "phone code". */
    val smsLog = CopyOnWriteArrayList<String>()
    /** The startup strategy's switches, as the server sends them; tests may change them. */
    val strategy = ConcurrentHashMap<String, Any>()

    val baseUrl: String
        get() = "http://127.0.0.1:${http!!.address.port}"

    fun route(method: String, pattern: String, handler: (StubCall) -> StubReply) {
        val names = Regex("\\{([^}]+)\\}").findAll(pattern).map { it.groupValues[1] }.toList()
        val regex = Regex("^" + pattern.replace(Regex("\\{[^}]+\\}"), "([^/]+)") + "$")
        routeParams[regex] = names
        routes += Triple(method, regex, handler)
    }

    fun ok(body: Any? = mapOf("ok" to true)) = StubReply.Json(body)

    fun newId(prefix: String) = prefix + "_" + UUID.randomUUID().toString().replace("-", "").take(12)

    /** Stores an uploaded file and gives the URL it is served back from. */
    fun storeFile(bytes: ByteArray, contentType: String): String {
        val id = newId("f")
        files[id] = contentType to bytes
        return "$baseUrl/files/$id"
    }

    /**
     * Changes the user's candy by [amount] and records the transaction. A debit larger than the
     * balance changes nothing and returns false.
     */
    fun changeCandy(user: StubUser, amount: Int, type: String, label: String): Boolean = synchronized(user) {
        if (user.candy + amount < 0) return false
        user.candy += amount
        user.transactions += mapOf(
            "tx_id" to newId("tx"), "type" to type, "label" to label, "amount" to amount,
            "balance_after" to user.candy, "created_at" to java.time.Instant.now().toString()
        )
        true
    }

    fun start(port: Int = 0): StubServer {
        loadSeed()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.createContext("/") { exchange -> handle(exchange) }
        server.executor = java.util.concurrent.Executors.newCachedThreadPool()
        server.start()
        http = server
        route("GET", "/files/{id}") { call ->
            val (type, bytes) = files[call.param("id")] ?: throw StubError(404, "文件不存在")
            StubReply.Bytes(bytes, type)
        }
        STUB_MODULES.forEach { it.register(this) }
        return this
    }

    fun stop() {
        http?.stop(0)
    }

    private fun loadSeed() {
        val rolesFile = File(dataDir, "roles.json")
        if (rolesFile.exists()) {
            JsonParser.parseString(rolesFile.readText()).asJsonArray.forEach { element ->
                val o = element.asJsonObject
                val role = StubRole(
                    id = o["id"].asString, name = o["name"].asString, persona = o["persona"].asString,
                    avatarUrl = o["avatar_url"]?.takeIf { !it.isJsonNull }?.asString,
                    voiceId = o["voice_id"]?.takeIf { !it.isJsonNull }?.asString
                )
                roles[role.id] = role
            }
        }
    }

    fun seedFile(name: String): File = File(dataDir, name)

    private fun handle(exchange: HttpExchange) {
        val reply = try {
            val path = exchange.requestURI.rawPath.removeSuffix("/").ifEmpty { "/" }
            val method = exchange.requestMethod
            val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.contains('=') }
                .associate { decode(it.substringBefore('=')) to decode(it.substringAfter('=')) }
            val headers = exchange.requestHeaders.entries.associate { it.key.lowercase() to it.value.first() }
            val body = exchange.requestBody.readBytes()
            val match = routes.firstNotNullOfOrNull { (m, regex, handler) ->
                if (m != method) null else regex.matchEntire(path)?.let { it to (regex to handler) }
            } ?: throw StubError(404, "not found: $method $path")
            val (result, found) = match
            val params = routeParams[found.first].orEmpty().zip(result.groupValues.drop(1).map(::decode)).toMap()
            found.second(StubCall(this, method, path, params, query, headers, body))
        } catch (error: StubError) {
            StubReply.Json(mapOf("code" to error.code, "msg" to error.msg), error.status)
        } catch (error: Exception) {
            StubReply.Json(mapOf("code" to 500, "msg" to (error.message ?: "server error")), 500)
        }
        when (reply) {
            is StubReply.Json -> {
                val bytes = gson.toJson(reply.body).toByteArray()
                exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
                exchange.sendResponseHeaders(reply.status, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
            is StubReply.Bytes -> {
                exchange.responseHeaders.add("Content-Type", reply.contentType)
                reply.headers.forEach { (k, v) -> exchange.responseHeaders.add(k, v) }
                exchange.sendResponseHeaders(200, reply.body.size.toLong())
                exchange.responseBody.use { it.write(reply.body) }
            }
        }
    }

    private fun decode(value: String) = URLDecoder.decode(value, "UTF-8")

    companion object {
        /** Runs the server alone: prints its base URL and serves until stopped. */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = StubServer().start(args.firstOrNull()?.toInt() ?: 8787)
            println("stub server on ${server.baseUrl}")
            Thread.currentThread().join()
        }
    }
}

/** One area's endpoints. */
interface StubModule {
    fun register(server: StubServer)
}
