// Stand-in for the WeChat SDK's authorization to bind WeChat to an account: no WeChat app can be reached here.
package com.meldabex.moodly.ui.profile

object WeChatBindingSdk {
    fun requestBindingAuthorization(): Result<String> =
        Result.failure(IllegalStateException("当前环境无法打开微信，暂时不能绑定微信"))
}
