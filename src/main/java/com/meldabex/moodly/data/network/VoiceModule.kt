package com.meldabex.moodly.data.network

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import retrofit2.Retrofit

@Module
@InstallIn(SingletonComponent::class)
object VoiceModule {
    @Provides
    @Singleton
    fun voiceApi(retrofit: Retrofit): VoiceApiService = retrofit.create(VoiceApiService::class.java)
}
