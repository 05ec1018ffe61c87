package com.meldabex.moodly.ui.roles

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.meldabex.moodly.core.Resource
import com.meldabex.moodly.data.model.RoleItem
import com.meldabex.moodly.data.repository.ChatRepository
import com.meldabex.moodly.data.repository.RoleRepository
import com.meldabex.moodly.ui.chat.ChatRefreshCoordinator
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/** The role list (reloaded on request), one role, starting its chat, and the user's own roles. */
@HiltViewModel
class RoleViewModel @Inject constructor(
    private val roleRepository: RoleRepository,
    private val chatRepository: ChatRepository,
    chatRefreshCoordinator: ChatRefreshCoordinator
) : ViewModel() {
    val roles = MutableStateFlow<List<RoleItem>>(emptyList())
    val role = MutableStateFlow<RoleItem?>(null)
    val errorMessage = MutableStateFlow<String?>(null)

    init {
        viewModelScope.launch { chatRefreshCoordinator.roleListRefreshes.collect { loadRoles() } }
    }

    fun loadRoles() {
        viewModelScope.launch { roleRepository.getRoles().show()?.let { roles.value = it } }
    }

    fun load(roleId: String) {
        viewModelScope.launch { roleRepository.getRole(roleId).show()?.let { role.value = it } }
    }

    /** Starts or reopens the chat with the role; its chat id, or null with the error shown. */
    suspend fun startChat(roleId: String): String? = chatRepository.startChat(roleId).show()?.id

    /** Creates the role; the id of its chat. A blank name or persona is refused. */
    suspend fun createRole(name: String, persona: String, voiceId: String?): String? =
        if (refused(name, persona)) null else roleRepository.createRole(name.trim(), persona.trim(), voiceId).show()?.id

    /** Saves the user's own role; true when saved. */
    suspend fun updateRole(roleId: String, name: String, persona: String, voiceId: String?): Boolean {
        if (refused(name, persona)) return false
        role.value = roleRepository.updateRole(roleId, name.trim(), persona.trim(), voiceId).show() ?: return false
        return true
    }

    private fun refused(name: String, persona: String): Boolean {
        errorMessage.value = if (name.isBlank()) "请输入角色名称" else if (persona.isBlank()) "请输入角色设定" else null
        return errorMessage.value != null
    }

    private fun <T> Resource<T>.show(): T? {
        errorMessage.value = (this as? Resource.Error)?.message
        return (this as? Resource.Success)?.data
    }
}
