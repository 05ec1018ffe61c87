/*
 * Backs the moments screens with three data flows that one generic loader fills. Each load call
 * launches a repository request. On success it writes the data into its target flow, and every
 * result overwrites the shared error message. The feed and a character's posts share the moments
 * flow, so the request that finishes last decides what is shown. Posting is a suspend call whose
 * boolean the caller awaits.
 */
package com.meldabex.moodly.ui.moments

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.meldabex.moodly.core.Resource
import com.meldabex.moodly.data.model.Moment
import com.meldabex.moodly.data.model.MomentComment
import com.meldabex.moodly.data.repository.MomentRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/** The moments screens: the feed, a character's posts, one moment, the notifications, and posting. */
@HiltViewModel
class MomentsViewModel @Inject constructor(private val momentRepository: MomentRepository) : ViewModel() {
    val moments = MutableStateFlow<List<Moment>>(emptyList())
    val moment = MutableStateFlow<Moment?>(null)
    val notifications = MutableStateFlow<List<MomentComment>>(emptyList())
    val errorMessage = MutableStateFlow<String?>(null)

    fun loadFeed() = load(moments) { momentRepository.getMoments() }

    fun loadCharacterMoments(characterId: String) = load(moments) { momentRepository.getCharacterMoments(characterId) }

    fun loadMoment(momentId: String) = load(moment) { momentRepository.getMoment(momentId) }

    fun loadNotifications() = load(notifications) { momentRepository.getNotifications() }

    /** Posts the text; true when posted. Blank text is refused. */
    suspend fun post(content: String): Boolean {
        if (content.isBlank()) {
            errorMessage.value = "请输入动态内容"
            return false
        }
        val result = momentRepository.createMoment(content.trim())
        // Success writes null, so a successful post also clears an error left by an earlier load.
        errorMessage.value = (result as? Resource.Error)?.message
        return result is Resource.Success
    }

    private fun <T> load(target: MutableStateFlow<T>, request: suspend () -> Resource<T>) {
        viewModelScope.launch {
            val result = request()
            errorMessage.value = (result as? Resource.Error)?.message
            // On an error the target keeps its previous value, so a failed refresh leaves the old
            // data on screen rather than emptying it.
            if (result is Resource.Success) target.value = result.data
        }
    }
}
