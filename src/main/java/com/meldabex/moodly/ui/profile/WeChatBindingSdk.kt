// Stand-in for the WeChat SDK's account authorization used to bind WeChat to an account: no WeChat
// app can be reached here, so every binding request fails with a message saying so.
package com.meldabex.moodly.ui.profile

object WeChatBindingSdk {
    /** Asks WeChat for an authorization code to bind with; here it always fails. */
    fun requestBindingAuthorization(): Result<String> =
        Result.failure(IllegalStateException("当前环境无法打开微信，暂时不能绑定微信"))
}
