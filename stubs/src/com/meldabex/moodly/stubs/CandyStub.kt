// Stand-in for the backend's candy part: ledger, packages, unpaid orders, check-in, tasks, invite codes, rewarded-ad config.
package com.meldabex.moodly.stubs

import java.time.LocalDate
import java.util.concurrent.ConcurrentHashMap

object CandyStub : StubModule {
    private const val CHECK_IN_REWARD = 10
    private const val PAGE_SIZE = 20

    private fun pack(id: String, title: String, priceCents: Int, firstRechargeBonus: Int = 0) =
        mapOf("id" to id, "title" to title, "price_cents" to priceCents, "first_recharge_bonus" to firstRechargeBonus)

    private val candyPackages = listOf(pack("candy_60", "60 糖果", 600, 60), pack("candy_300", "300 糖果", 3000, 300))
    private val voiceCards = listOf(pack("voice_card_week", "语音卡·周卡", 1200), pack("voice_card_month", "语音卡·月卡", 3000))

    /** Creates an unpaid order for one of [packages]; nothing here pays it (the payment service is a stand-in). */
    fun createOrder(server: StubServer, call: StubCall, packages: List<Map<String, Any>>): StubReply {
        call.requireUser()
        val id = call.json()["package_id"]?.asString
        packages.firstOrNull { it["id"] == id } ?: throw StubError(400, "套餐不存在")
        return server.ok(mapOf("order_id" to server.newId("order"), "status" to "unpaid"))
    }

    private class Task(val id: String, val title: String, val reward: Int, val done: (StubUser) -> Boolean)

    override fun register(server: StubServer) {
        val checkInDates = ConcurrentHashMap<String, MutableSet<String>>()
        val claimed = ConcurrentHashMap.newKeySet<String>()
        val boundCodes = ConcurrentHashMap<String, String>()
        val tasks = listOf(
            Task("first_check_in", "完成一次签到", 5) { checkInDates[it.id].orEmpty().isNotEmpty() },
            Task("bind_invite_code", "填写好友邀请码", 20) { boundCodes.containsKey(it.id) },
            Task("first_chat", "和角色聊一次天", 10) { user ->
                server.chats.values.any { chat -> chat.userId == user.id && chat.messages.any { it["role"] == "user" } }
            }
        )
        fun status(user: StubUser, task: Task) = when {
            "${user.id}/${task.id}" in claimed -> "claimed"
            task.done(user) -> "done"
            else -> "todo"
        }

        server.route("GET", "/api/candy/balance") { call ->
            val user = call.requireUser()
            server.ok(mapOf("balance" to user.candy, "voice_call_seconds" to user.voiceCallSeconds))
        }
        server.route("GET", "/api/candy/packages") { call ->
            val user = call.requireUser()
            val firstRecharge = user.transactions.none { it["type"] == "recharge" }
            server.ok(mapOf("balance" to user.candy, "is_first_recharge" to firstRecharge, "packages" to candyPackages))
        }
        server.route("GET", "/api/candy/voice-card-packages") { server.ok(mapOf("packages" to voiceCards)) }
        server.route("POST", "/api/candy/orders") { createOrder(server, it, candyPackages + voiceCards) }
        server.route("GET", "/api/candy/transactions") { call ->
            val user = call.requireUser()
            val page = call.query["page"]?.toIntOrNull() ?: 1
            val all = user.transactions.reversed()
            val list = all.drop((page - 1) * PAGE_SIZE).take(PAGE_SIZE)
            server.ok(mapOf("total" to all.size, "page" to page, "balance" to user.candy, "list" to list))
        }

        server.route("GET", "/api/check-in/status") { call ->
            val today = LocalDate.now().toString() in checkInDates[call.requireUser().id].orEmpty()
            server.ok(mapOf("checked_in_today" to today, "reward" to CHECK_IN_REWARD))
        }
        server.route("POST", "/api/check-in") { call ->
            val user = call.requireUser()
            val dates = checkInDates.getOrPut(user.id) { ConcurrentHashMap.newKeySet() }
            if (!dates.add(LocalDate.now().toString())) throw StubError(400, "今天已经签到过了")
            server.changeCandy(user, CHECK_IN_REWARD, "check_in", "每日签到")
            server.ok(mapOf("checked_in_today" to true, "reward" to CHECK_IN_REWARD, "balance" to user.candy))
        }

        server.route("GET", "/api/tasks") { call ->
            val user = call.requireUser()
            val activity = mapOf("id" to "invite_friends", "title" to "邀请好友赢糖果", "url" to "${server.baseUrl}/api/activities/invite")
            server.ok(
                mapOf(
                    "tasks" to tasks.map { mapOf("id" to it.id, "title" to it.title, "reward" to it.reward, "status" to status(user, it)) },
                    "activities" to listOf(activity)
                )
            )
        }
        server.route("POST", "/api/tasks/{taskId}/claim") { call ->
            val user = call.requireUser()
            val task = tasks.firstOrNull { it.id == call.param("taskId") } ?: throw StubError(404, "任务不存在")
            if (status(user, task) == "todo") throw StubError(400, "任务还未完成")
            if (!claimed.add("${user.id}/${task.id}")) throw StubError(400, "奖励已领取")
            server.changeCandy(user, task.reward, "task", "任务奖励：${task.title}")
            server.ok(mapOf("reward" to task.reward, "balance" to user.candy))
        }
        server.route("GET", "/api/activities/invite") {
            val html = "<html><meta charset=\"utf-8\"><h1>邀请好友赢糖果</h1><p>好友填写你的邀请码后即可完成邀请任务。</p></html>"
            StubReply.Bytes(html.toByteArray(), "text/html; charset=utf-8")
        }

        server.route("GET", "/api/invite-code") { call ->
            val user = call.requireUser()
            server.ok(mapOf("code" to user.inviteCode, "bound_code" to boundCodes[user.id]))
        }
        server.route("POST", "/api/invite-code/bind") { call ->
            val user = call.requireUser()
            val code = call.json()["code"]?.asString.orEmpty().trim().uppercase()
            when {
                code.isEmpty() -> throw StubError(400, "请输入邀请码")
                code == user.inviteCode -> throw StubError(400, "不能填写自己的邀请码")
                server.users.values.none { it.inviteCode == code } -> throw StubError(400, "邀请码不存在")
                boundCodes.putIfAbsent(user.id, code) != null -> throw StubError(400, "你已经填写过邀请码了")
            }
            server.ok(mapOf("code" to user.inviteCode, "bound_code" to code))
        }

        server.route("GET", "/api/rewarded-ad/config") {
            val enabled = server.strategy["rewarded_ad_enabled"] as? Boolean ?: true
            server.ok(mapOf("feature_enabled" to enabled, "placement_id" to "task_center_reward"))
        }
    }
}
