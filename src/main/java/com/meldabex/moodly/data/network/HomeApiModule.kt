package com.meldabex.moodly.data.network

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import retrofit2.Retrofit

/** The APIs of Home, roles and moments. */
@Module
@InstallIn(SingletonComponent::class)
object HomeApiModule {
    @Provides
    @Singleton
    fun chatListApi(retrofit: Retrofit): ChatListApiService = retrofit.create(ChatListApiService::class.java)

    @Provides
    @Singleton
    fun roleApi(retrofit: Retrofit): RoleApiService = retrofit.create(RoleApiService::class.java)

    @Provides
    @Singleton
    fun momentApi(retrofit: Retrofit): MomentApiService = retrofit.create(MomentApiService::class.java)
}
