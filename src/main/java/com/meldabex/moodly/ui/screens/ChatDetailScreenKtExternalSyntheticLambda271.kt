package com.meldabex.moodly.ui.screens

import androidx.compose.runtime.Composer

class `ChatDetailScreenKt$$ExternalSyntheticLambda271`(
    @JvmField val `f$0`: Int,
    @JvmField val `f$1`: Boolean,
    @JvmField val `f$2`: String?,
    @JvmField val `f$3`: String?,
    @JvmField val `f$4`: String?,
    @JvmField val `f$5`: Function0<*>?,
    @JvmField val `f$6`: Function0<*>?,
    @JvmField val `f$7`: Function0<*>?,
    @JvmField val `f$8`: Int,
    @JvmField val `f$9`: Int,
) : Function2<Any?, Any?, Any?> {

    override fun invoke(composer: Any?, changed: Any?): Any? {
        // Passes f$0 through f$9 in order, then composer cast to Composer and changed cast to Int.
        // A null or wrongly typed argument throws.
        return ChatDetailScreenKt.`$r8$lambda$mw6qa91_3xhYWT4pkanh6qasWQM`(
            `f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`,
            composer as Composer, changed as Int
        )
    }
}
