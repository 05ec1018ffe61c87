package com.meldabex.moodly.ui.chat

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableSharedFlow

/** Asks the chat list (Home) and the role list to reload; only lists collecting at the time hear it. */
@Singleton
class ChatRefreshCoordinator @Inject constructor() {
    val listReloads = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val roleListRefreshes = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    fun requestListReload() {
        listReloads.tryEmit(Unit)
    }

    fun requestRoleListRefresh() {
        roleListRefreshes.tryEmit(Unit)
    }
}
