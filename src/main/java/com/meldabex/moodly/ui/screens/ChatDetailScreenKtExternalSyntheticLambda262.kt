package com.meldabex.moodly.ui.screens

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.meldabex.moodly.data.model.StickerLibraryResponse
import com.meldabex.moodly.ui.chat.components.Availability

/**
 * Holds fifty-three values fixed at construction and passes them to one ChatDetailScreenKt
 * function each time it is invoked. All fields are val, so every invocation sees the same values,
 * and passing different ones needs a new instance.
 */
class `ChatDetailScreenKt$$ExternalSyntheticLambda262`(
    @JvmField val `f$0`: Boolean,
    @JvmField val `f$1`: Availability?,
    @JvmField val `f$2`: Boolean,
    @JvmField val `f$3`: String?,
    @JvmField val `f$4`: QuotedMessage?,
    @JvmField val `f$5`: String?,
    @JvmField val `f$6`: Boolean,
    @JvmField val `f$7`: Boolean,
    @JvmField val `f$8`: Boolean,
    @JvmField val `f$9`: Boolean,
    @JvmField val `f$10`: Boolean,
    @JvmField val `f$11`: Boolean,
    @JvmField val `f$12`: StickerLibraryResponse?,
    @JvmField val `f$13`: Boolean,
    @JvmField val `f$14`: String?,
    @JvmField val `f$15`: String?,
    @JvmField val `f$16`: Boolean,
    @JvmField val `f$17`: Int,
    @JvmField val `f$18`: String?,
    @JvmField val `f$19`: String?,
    @JvmField val `f$20`: Int,
    @JvmField val `f$21`: Boolean,
    @JvmField val `f$22`: Function0<*>?,
    @JvmField val `f$23`: Function0<*>?,
    @JvmField val `f$24`: Function0<*>?,
    @JvmField val `f$25`: Function0<*>?,
    @JvmField val `f$26`: Function0<*>?,
    @JvmField val `f$27`: Function1<*, *>?,
    @JvmField val `f$28`: Function0<*>?,
    @JvmField val `f$29`: Function0<*>?,
    @JvmField val `f$30`: Function0<*>?,
    @JvmField val `f$31`: Function1<*, *>?,
    @JvmField val `f$32`: Function0<*>?,
    @JvmField val `f$33`: Function1<*, *>?,
    @JvmField val `f$34`: Function1<*, *>?,
    @JvmField val `f$35`: Function1<*, *>?,
    @JvmField val `f$36`: Function0<*>?,
    @JvmField val `f$37`: Function0<*>?,
    @JvmField val `f$38`: Function0<*>?,
    @JvmField val `f$39`: Function1<*, *>?,
    @JvmField val `f$40`: Function1<*, *>?,
    @JvmField val `f$41`: Function0<*>?,
    @JvmField val `f$42`: Function0<*>?,
    @JvmField val `f$43`: Function0<*>?,
    @JvmField val `f$44`: Function1<*, *>?,
    @JvmField val `f$45`: Modifier?,
    @JvmField val `f$46`: Int,
    @JvmField val `f$47`: Int,
    @JvmField val `f$48`: Int,
    @JvmField val `f$49`: Int,
    @JvmField val `f$50`: Int,
    @JvmField val `f$51`: Int,
    @JvmField val `f$52`: Int,
) : Function2<Any?, Any?, Any?> {

    override fun invoke(composer: Any?, changed: Any?): Any? {
        // Arguments go out in field order, f$0 through f$52, followed by composer and changed. The
        // target's parameter list must match this order exactly: many neighbouring fields share a
        // type, so a swapped pair would still compile.
        return ChatDetailScreenKt.`$r8$lambda$_u8DXT_92UHHsLpMZKS_7ouQpfw`(
            `f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, `f$11`, `f$12`,
            `f$13`, `f$14`, `f$15`, `f$16`, `f$17`, `f$18`, `f$19`, `f$20`, `f$21`, `f$22`, `f$23`, `f$24`,
            `f$25`, `f$26`, `f$27`, `f$28`, `f$29`, `f$30`, `f$31`, `f$32`, `f$33`, `f$34`, `f$35`, `f$36`,
            `f$37`, `f$38`, `f$39`, `f$40`, `f$41`, `f$42`, `f$43`, `f$44`, `f$45`, `f$46`, `f$47`, `f$48`,
            `f$49`, `f$50`, `f$51`, `f$52`, composer as Composer, changed as Int
        )
    }
}
