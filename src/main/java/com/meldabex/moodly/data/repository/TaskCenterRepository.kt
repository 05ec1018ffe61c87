package com.meldabex.moodly.data.repository

import com.meldabex.moodly.core.Resource
import com.meldabex.moodly.data.model.BindInviteCodeRequest
import com.meldabex.moodly.data.model.CheckInResponse
import com.meldabex.moodly.data.model.CheckInStatusResponse
import com.meldabex.moodly.data.model.InviteCodeResponse
import com.meldabex.moodly.data.model.RewardedAdActivity
import com.meldabex.moodly.data.model.TaskClaimResponse
import com.meldabex.moodly.data.model.TaskListResponse
import com.meldabex.moodly.data.network.CandyApiService
import com.meldabex.moodly.data.network.toUserFacingMessage
import javax.inject.Inject
import javax.inject.Singleton

/** Ways to earn candy: daily check-in, tasks, the invite code and the rewarded-ad config. */
@Singleton
class TaskCenterRepository @Inject constructor(
    private val api: CandyApiService
) {
    suspend fun getCheckInStatus(): Resource<CheckInStatusResponse> = call { api.getCheckInStatus() }

    suspend fun checkIn(): Resource<CheckInResponse> = call { api.checkIn() }

    suspend fun getTasks(): Resource<TaskListResponse> = call { api.getTasks() }

    suspend fun claimTask(taskId: String): Resource<TaskClaimResponse> = call { api.claimTask(taskId) }

    suspend fun getInviteCode(): Resource<InviteCodeResponse> = call { api.getInviteCode() }

    suspend fun bindInviteCode(code: String): Resource<InviteCodeResponse> =
        call { api.bindInviteCode(BindInviteCodeRequest(code = code)) }

    suspend fun getRewardedAdConfig(): Resource<RewardedAdActivity> = call { api.getRewardedAdConfig() }

    private suspend fun <T> call(block: suspend () -> T): Resource<T> = try {
        Resource.success(block())
    } catch (e: Exception) {
        Resource.error(throwable = e, message = e.toUserFacingMessage())
    }
}
