/*
 * Reads the role id and name from the navigation arguments, then loads the official account and,
 * for VIP users only, a binding code for that role. Results and any error message are Compose
 * state that only this class writes.
 */
package com.meldabex.moodly.ui.wechat

import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.meldabex.moodly.data.model.OfficialAccountProfile
import com.meldabex.moodly.data.network.ProfileApiService
import com.meldabex.moodly.data.network.toUserFacingMessage
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.launch

/** Binds the route's role to the official account's chat with a code the server issues to a VIP. */
@HiltViewModel
class WeChatMpBindingViewModel @Inject constructor(
    savedStateHandle: SavedStateHandle,
    private val api: ProfileApiService
) : ViewModel() {
    /**
     * `Uri.decode` undoes percent-encoding, and a missing argument becomes an empty string.
     */
    private val roleId = savedStateHandle.get<String>("roleId")?.let(Uri::decode).orEmpty()
    val roleName = savedStateHandle.get<String>("roleName")?.let(Uri::decode).orEmpty()
    var officialAccount by mutableStateOf<OfficialAccountProfile?>(null)
        private set
    var bindingCode by mutableStateOf<String?>(null)
        private set
    var message by mutableStateOf<String?>(null)
        private set

    /**
     * Both requests share one try block. If fetching the account fails, no code is requested and
     * only `message` is set; for non-VIP users `bindingCode` stays null.
     */
    fun load(isVip: Boolean) {
        viewModelScope.launch {
            try {
                officialAccount = api.getOfficialAccount()
                if (isVip) bindingCode = api.createRoleBindingCode(mapOf("role_id" to roleId)).code
            } catch (e: Exception) {
                message = e.toUserFacingMessage()
            }
        }
    }
}
