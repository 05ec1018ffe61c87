/*
 * Switch and display text for a forced real-name verification prompt, with built-in Chinese text
 * used wherever a field is blank.
 */
package com.meldabex.moodly.data.model

data class ForceRealNameAuthConfig(
    val enabled: Boolean = false,
    val title: String = "",
    val desc: String = "",
    val button: String = ""
) {
    val effectiveTitle: String
        get() = title.ifBlank { "需要完成实名认证" }

    val effectiveDesc: String
        get() = desc.ifBlank { "为满足平台合规与风控要求，继续使用前需要完成实名认证。认证信息仅用于身份核验，我们将依法保护你的个人信息安全。" }

    val effectiveButton: String
        get() = button.ifBlank { "去认证" }

    companion object {
        /**
         * Shared instance with enabled false and blank fields, so its effective getters return the
         * built-in text.
         */
        val Disabled = ForceRealNameAuthConfig()
    }
}
