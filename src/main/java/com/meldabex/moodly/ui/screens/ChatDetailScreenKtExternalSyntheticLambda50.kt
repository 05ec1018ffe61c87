package com.meldabex.moodly.ui.screens

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/**
 * Same field layout as the Lambda45 class, with a different target. A signature change in one
 * target does not carry over to the other.
 */
class `ChatDetailScreenKt$$ExternalSyntheticLambda50`(
    @JvmField val `f$0`: String?,
    @JvmField val `f$1`: Boolean,
    @JvmField val `f$2`: Boolean,
    @JvmField val `f$3`: Boolean,
    @JvmField val `f$4`: Boolean,
    @JvmField val `f$5`: Boolean,
    @JvmField val `f$6`: Int,
    @JvmField val `f$7`: Function1<*, *>?,
    @JvmField val `f$8`: Function1<*, *>?,
    @JvmField val `f$9`: Function0<*>?,
    @JvmField val `f$10`: Function0<*>?,
    @JvmField val `f$11`: Function0<*>?,
    @JvmField val `f$12`: Function0<*>?,
    @JvmField val `f$13`: Function0<*>?,
    @JvmField val `f$14`: Function1<*, *>?,
    @JvmField val `f$15`: Int,
    @JvmField val `f$16`: Function0<*>?,
    @JvmField val `f$17`: Modifier?,
    @JvmField val `f$18`: Int,
    @JvmField val `f$19`: Int,
    @JvmField val `f$20`: Int,
) : Function2<Any?, Any?, Any?> {

    override fun invoke(composer: Any?, changed: Any?): Any? {
        // Values are fixed at construction, so every invocation repeats them. composer and changed
        // must be a Composer and an Int, or the casts throw.
        return ChatDetailScreenKt.`$r8$lambda$E4CleQG657ndtq8JiqCmA2Tbn7k`(
            `f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, `f$11`, `f$12`,
            `f$13`, `f$14`, `f$15`, `f$16`, `f$17`, `f$18`, `f$19`, `f$20`, composer as Composer, changed as Int
        )
    }
}
