package com.meldabex.moodly.ui.chat

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Asks the chat list (Home) and the role list to reload. Only the lists being collected at the
 * time hear a request; a list shown later loads anyway.
 */
@Singleton
class ChatRefreshCoordinator @Inject constructor() {
    private val _listReloads = MutableSharedFlow<Unit>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val listReloads: SharedFlow<Unit> = _listReloads.asSharedFlow()

    private val _roleListRefreshes = MutableSharedFlow<Unit>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val roleListRefreshes: SharedFlow<Unit> = _roleListRefreshes.asSharedFlow()

    fun requestListReload() {
        _listReloads.tryEmit(Unit)
    }

    fun requestRoleListRefresh() {
        _roleListRefreshes.tryEmit(Unit)
    }
}
