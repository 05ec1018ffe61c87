package com.meldabex.moodly.integration.push

import java.util.concurrent.atomic.AtomicReference

/** Where a push (stand-in: a notification tap delivered to MainActivity's intent) leaves its target until Home takes it. */
object PushNavigationStore {
    data class PushTarget(val type: String, val targetId: String)

    private val pending = AtomicReference<PushTarget?>(null)

    fun offer(target: PushTarget) {
        pending.set(target)
    }

    /** Takes the pending target, so each opens once. */
    fun consume(): PushTarget? = pending.getAndSet(null)
}
