package com.meldabex.moodly.ui.membership

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.meldabex.moodly.data.model.MembershipPlan
import com.meldabex.moodly.data.repository.MembershipRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/** Loads the membership plans ahead (from the profile), so the subscription screen opens with them. */
@HiltViewModel
class MembershipPreloadViewModel @Inject constructor(
    private val membershipRepository: MembershipRepository
) : ViewModel() {
    val plans: StateFlow<List<MembershipPlan>> = membershipRepository.plans

    init {
        preload()
    }

    fun preload() {
        viewModelScope.launch { membershipRepository.loadPlans() }
    }
}
