// Stand-in for the backend's candy part: ledger, packages, unpaid orders, check-in, tasks, invite codes, rewarded-ad config.
package com.meldabex.moodly.stubs

import java.time.LocalDate
import java.util.concurrent.ConcurrentHashMap

object CandyStub : StubModule {
    private const val CHECK_IN_REWARD = 10

    private val candyPackages = listOf(
        candyPackage("candy_60", 60, 0, 600),
        candyPackage("candy_300", 300, 30, 3000),
        candyPackage("candy_680", 680, 100, 6800)
    )

    private val voiceCardPackages = listOf(
        mapOf(
            "id" to "voice_card_week", "title" to "语音卡·周卡", "description" to "7 天内可使用语音库中的全部音色",
            "duration_days" to 7, "price_cents" to 1200
        ),
        mapOf(
            "id" to "voice_card_month", "title" to "语音卡·月卡", "description" to "30 天内可使用语音库中的全部音色",
            "duration_days" to 30, "price_cents" to 3000
        )
    )

    private val activities = listOf(
        mapOf("id" to "invite_friends", "title" to "邀请好友赢糖果", "text" to "把你的邀请码分享给好友，好友填写后即可完成邀请任务。")
    )

    private fun candyPackage(id: String, amount: Int, bonus: Int, priceCents: Int) = mapOf(
        "id" to id, "title" to "$amount 糖果", "candy_amount" to amount, "bonus_amount" to bonus,
        "first_recharge_bonus" to amount, "price_cents" to priceCents
    )

    /** A task: its reward, and whether the user has done it. */
    private class Task(val id: String, val title: String, val description: String, val reward: Int, val done: (StubUser) -> Boolean)

    override fun register(server: StubServer) {
        val orders = ConcurrentHashMap<String, Map<String, Any?>>()
        val checkInDates = ConcurrentHashMap<String, MutableSet<String>>()
        val claimedTasks = ConcurrentHashMap<String, MutableSet<String>>()
        val boundCodes = ConcurrentHashMap<String, String>()
        val tasks = listOf(
            Task("first_check_in", "完成一次签到", "在签到页完成一次每日签到", 5) { user ->
                checkInDates[user.id].orEmpty().isNotEmpty()
            },
            Task("bind_invite_code", "填写好友邀请码", "填写好友的邀请码", 20) { user -> boundCodes.containsKey(user.id) },
            Task("first_chat", "和角色聊一次天", "给任意角色发送一条消息", 10) { user ->
                server.chats.values.any { chat -> chat.userId == user.id && chat.messages.any { it["role"] == "user" } }
            }
        )
        fun taskStatus(user: StubUser, task: Task) = when {
            claimedTasks[user.id].orEmpty().contains(task.id) -> "claimed"
            task.done(user) -> "done"
            else -> "todo"
        }

        server.route("GET", "/api/candy/balance") { call ->
            val user = call.requireUser()
            server.ok(mapOf("balance" to user.candy, "voice_call_seconds" to user.voiceCallSeconds))
        }
        server.route("GET", "/api/candy/packages") { call ->
            val user = call.requireUser()
            server.ok(
                mapOf(
                    "balance" to user.candy,
                    "is_first_recharge" to user.transactions.none { it["type"] == "recharge" },
                    "packages" to candyPackages
                )
            )
        }
        server.route("GET", "/api/candy/voice-card-packages") { call ->
            call.requireUser()
            server.ok(mapOf("packages" to voiceCardPackages))
        }
        // Orders are created unpaid; nothing here pays them (the payment service is a stand-in).
        server.route("POST", "/api/candy/orders") { call ->
            val user = call.requireUser()
            val body = call.json()
            val packageId = body["package_id"]?.asString.orEmpty()
            val pack = (candyPackages + voiceCardPackages).firstOrNull { it["id"] == packageId }
                ?: throw StubError(400, "套餐不存在")
            val order = mapOf(
                "order_id" to server.newId("order"), "status" to "unpaid", "amount_cents" to pack["price_cents"],
                "package_id" to packageId, "pay_method" to body["pay_method"]?.asString, "user_id" to user.id
            )
            orders[order["order_id"] as String] = order
            server.ok(order - "user_id")
        }
        server.route("GET", "/api/candy/orders/{orderId}") { call ->
            val user = call.requireUser()
            val order = orders[call.param("orderId")]?.takeIf { it["user_id"] == user.id } ?: throw StubError(404, "订单不存在")
            server.ok(order - "user_id")
        }
        server.route("GET", "/api/candy/transactions") { call ->
            val user = call.requireUser()
            val page = call.query["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
            val pageSize = call.query["page_size"]?.toIntOrNull()?.coerceIn(1, 100) ?: 20
            val all = user.transactions.reversed()
            server.ok(
                mapOf(
                    "total" to all.size, "page" to page, "page_size" to pageSize, "balance" to user.candy,
                    "list" to all.drop((page - 1) * pageSize).take(pageSize)
                )
            )
        }

        server.route("GET", "/api/check-in/status") { call ->
            val user = call.requireUser()
            val dates = checkInDates[user.id].orEmpty()
            server.ok(
                mapOf(
                    "checked_in_today" to dates.contains(LocalDate.now().toString()),
                    "reward" to CHECK_IN_REWARD,
                    "total_days" to dates.size
                )
            )
        }
        server.route("POST", "/api/check-in") { call ->
            val user = call.requireUser()
            val dates = checkInDates.getOrPut(user.id) { ConcurrentHashMap.newKeySet() }
            if (!dates.add(LocalDate.now().toString())) throw StubError(400, "今天已经签到过了")
            server.changeCandy(user, CHECK_IN_REWARD, "check_in", "每日签到")
            server.ok(mapOf("reward" to CHECK_IN_REWARD, "balance" to user.candy, "total_days" to dates.size))
        }

        server.route("GET", "/api/tasks") { call ->
            val user = call.requireUser()
            server.ok(
                mapOf(
                    "tasks" to tasks.map { task ->
                        mapOf(
                            "id" to task.id, "title" to task.title, "description" to task.description,
                            "reward" to task.reward, "status" to taskStatus(user, task)
                        )
                    },
                    "activities" to activities.map { activity ->
                        mapOf(
                            "id" to activity["id"], "title" to activity["title"],
                            "url" to "${server.baseUrl}/api/activities/${activity["id"]}"
                        )
                    }
                )
            )
        }
        server.route("POST", "/api/tasks/{taskId}/claim") { call ->
            val user = call.requireUser()
            val task = tasks.firstOrNull { it.id == call.param("taskId") } ?: throw StubError(404, "任务不存在")
            when (taskStatus(user, task)) {
                "claimed" -> throw StubError(400, "奖励已领取")
                "todo" -> throw StubError(400, "任务还未完成")
            }
            if (!claimedTasks.getOrPut(user.id) { ConcurrentHashMap.newKeySet() }.add(task.id)) {
                throw StubError(400, "奖励已领取")
            }
            server.changeCandy(user, task.reward, "task", "任务奖励：${task.title}")
            server.ok(mapOf("reward" to task.reward, "balance" to user.candy))
        }
        server.route("GET", "/api/activities/{id}") { call ->
            val activity = activities.firstOrNull { it["id"] == call.param("id") } ?: throw StubError(404, "活动不存在")
            val html = "<html><head><meta charset=\"utf-8\"><title>${activity["title"]}</title></head>" +
                "<body><h1>${activity["title"]}</h1><p>${activity["text"]}</p></body></html>"
            StubReply.Bytes(html.toByteArray(), "text/html; charset=utf-8")
        }

        server.route("GET", "/api/invite-code") { call ->
            val user = call.requireUser()
            server.ok(mapOf("code" to user.inviteCode, "bound_code" to boundCodes[user.id]))
        }
        server.route("POST", "/api/invite-code/bind") { call ->
            val user = call.requireUser()
            val code = call.json()["code"]?.asString.orEmpty().trim().uppercase()
            if (code.isEmpty()) throw StubError(400, "请输入邀请码")
            if (boundCodes.containsKey(user.id)) throw StubError(400, "你已经填写过邀请码了")
            if (code == user.inviteCode) throw StubError(400, "不能填写自己的邀请码")
            if (server.users.values.none { it.inviteCode == code }) throw StubError(400, "邀请码不存在")
            if (boundCodes.putIfAbsent(user.id, code) != null) throw StubError(400, "你已经填写过邀请码了")
            server.ok(mapOf("code" to user.inviteCode, "bound_code" to code))
        }

        server.route("GET", "/api/rewarded-ad/config") { call ->
            call.requireUser()
            server.ok(
                mapOf(
                    "feature_enabled" to (server.strategy["rewarded_ad_enabled"] as? Boolean ?: true),
                    "placement_id" to "task_center_reward"
                )
            )
        }
    }
}
