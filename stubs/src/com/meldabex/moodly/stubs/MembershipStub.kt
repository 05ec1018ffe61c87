// Stand-in for the backend's membership part: plans and orders (created unpaid, never paid here).
package com.meldabex.moodly.stubs

object MembershipStub : StubModule {
    private val plans = listOf(
        mapOf("id" to "monthly", "title" to "月度会员", "price_cents" to 3000),
        mapOf("id" to "quarterly", "title" to "季度会员", "price_cents" to 8000),
        mapOf("id" to "yearly", "title" to "年度会员", "price_cents" to 26800)
    )

    override fun register(server: StubServer) {
        server.route("GET", "/api/membership/plans") { server.ok(mapOf("packages" to plans)) }
        server.route("POST", "/api/membership/orders") { CandyStub.createOrder(server, it, plans) }
    }
}

/** Makes the user a VIP until [until] (epoch ms). For tests' own code; no endpoint calls it. */
fun StubServer.setVip(userId: String, until: Long) {
    val user = users[userId] ?: throw StubError(404, "用户不存在")
    user.isVip = true
    user.vipExpireAt = until
}
