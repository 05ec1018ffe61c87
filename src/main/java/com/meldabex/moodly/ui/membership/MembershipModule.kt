package com.meldabex.moodly.ui.membership

import com.meldabex.moodly.data.network.MembershipApiService
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import retrofit2.Retrofit

@Module
@InstallIn(SingletonComponent::class)
object MembershipModule {
    @Provides
    @Singleton
    fun membershipApi(retrofit: Retrofit): MembershipApiService = retrofit.create(MembershipApiService::class.java)
}
