package com.meldabex.moodly.ui.screens

import androidx.compose.runtime.Composer
import com.meldabex.moodly.ui.auth.AuthViewModel
import com.meldabex.moodly.ui.chat.ChatDetailViewModel
import com.meldabex.moodly.ui.phone.PhoneViewModel

/**
 * Captures twenty-six values and passes them on unchanged. Its field types and order match the
 * Lambda312 class, but it calls a different ChatDetailScreenKt function, so the two are not
 * interchangeable.
 */
class `ChatDetailScreenKt$$ExternalSyntheticLambda266`(
    @JvmField val `f$0`: String?,
    @JvmField val `f$1`: Function0<*>?,
    @JvmField val `f$2`: Function0<*>?,
    @JvmField val `f$3`: Function1<*, *>?,
    @JvmField val `f$4`: Function3<*, *, *, *>?,
    @JvmField val `f$5`: Function3<*, *, *, *>?,
    @JvmField val `f$6`: Function4<*, *, *, *, *>?,
    @JvmField val `f$7`: Function2<*, *, *>?,
    @JvmField val `f$8`: Function1<*, *>?,
    @JvmField val `f$9`: Function0<*>?,
    @JvmField val `f$10`: Function2<*, *, *>?,
    @JvmField val `f$11`: Function3<*, *, *, *>?,
    @JvmField val `f$12`: String?,
    @JvmField val `f$13`: Int,
    @JvmField val `f$14`: Int,
    @JvmField val `f$15`: Int,
    @JvmField val `f$16`: Int,
    @JvmField val `f$17`: String?,
    @JvmField val `f$18`: Function0<*>?,
    @JvmField val `f$19`: ChatDetailViewModel?,
    @JvmField val `f$20`: AuthViewModel?,
    @JvmField val `f$21`: PhoneViewModel?,
    @JvmField val `f$22`: Int,
    @JvmField val `f$23`: Int,
    @JvmField val `f$24`: Int,
    @JvmField val `f$25`: Int,
) : Function2<Any?, Any?, Any?> {

    override fun invoke(composer: Any?, changed: Any?): Any? {
        // composer must be a non-null Composer and changed an Int. Any other value makes the cast
        // throw before the target runs.
        return ChatDetailScreenKt.`$r8$lambda$CIsdy_6vl3cC7j6FmHvikLT4AI4`(
            `f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, `f$11`, `f$12`,
            `f$13`, `f$14`, `f$15`, `f$16`, `f$17`, `f$18`, `f$19`, `f$20`, `f$21`, `f$22`, `f$23`, `f$24`,
            `f$25`, composer as Composer, changed as Int
        )
    }
}
