// Stand-in for the backend's membership part: plans, orders (created unpaid, never paid here) and the users' VIP state.
package com.meldabex.moodly.stubs

import java.util.concurrent.ConcurrentHashMap

object MembershipStub : StubModule {
    private val plans = listOf(
        mapOf(
            "id" to "monthly", "name" to "月度会员", "price_cents" to 3000, "duration_days" to 30,
            "auto_renew" to true, "description" to "每月自动续费，可随时取消"
        ),
        mapOf(
            "id" to "quarterly", "name" to "季度会员", "price_cents" to 8000, "duration_days" to 90,
            "auto_renew" to true, "description" to "每季度自动续费，可随时取消"
        ),
        mapOf(
            "id" to "yearly", "name" to "年度会员", "price_cents" to 26800, "duration_days" to 365,
            "auto_renew" to false, "description" to "一次开通一年"
        )
    )

    override fun register(server: StubServer) {
        val orders = ConcurrentHashMap<String, Map<String, Any?>>()
        server.route("GET", "/api/membership/plans") { _ ->
            server.ok(mapOf("plans" to plans))
        }
        server.route("POST", "/api/membership/orders") { call ->
            val user = call.requireUser()
            val body = call.json()
            val planId = body["plan_id"]?.asString.orEmpty()
            val plan = plans.firstOrNull { it["id"] == planId } ?: throw StubError(400, "会员套餐不存在")
            val order = mapOf(
                "order_id" to server.newId("vip_order"), "status" to "unpaid", "amount_cents" to plan["price_cents"],
                "plan_id" to planId, "pay_method" to body["pay_method"]?.asString, "user_id" to user.id
            )
            orders[order["order_id"] as String] = order
            server.ok(order - "user_id")
        }
        server.route("GET", "/api/membership/orders/{orderId}") { call ->
            val user = call.requireUser()
            val order = orders[call.param("orderId")]?.takeIf { it["user_id"] == user.id } ?: throw StubError(404, "订单不存在")
            server.ok(order - "user_id")
        }
    }
}

/** Makes the user a VIP until [until] (epoch ms). For tests' own code; no endpoint calls it. */
fun StubServer.setVip(userId: String, until: Long) {
    val user = users[userId] ?: throw StubError(404, "用户不存在")
    user.isVip = true
    user.vipExpireAt = until
}
