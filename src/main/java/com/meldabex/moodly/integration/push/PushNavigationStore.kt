package com.meldabex.moodly.integration.push

import java.util.concurrent.atomic.AtomicReference

/**
 * Where a push (the stand-in: a notification tap delivered to MainActivity's intent) leaves its
 * target until Home is current and PushRouteCollector takes it. A newer target replaces an older
 * one that was not taken yet.
 */
object PushNavigationStore {
    data class PushTarget(val type: String, val targetId: String)

    private val pending = AtomicReference<PushTarget?>(null)

    fun offer(target: PushTarget) {
        pending.set(target)
    }

    /** Takes the pending target and clears it, so each target opens once. */
    fun consume(): PushTarget? = pending.getAndSet(null)
}
