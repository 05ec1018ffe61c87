/*
 * Provides one CandyApiService app-wide, built from the shared Retrofit instance, so every
 * injection point receives that same service.
 */
package com.meldabex.moodly.ui.candy

import com.meldabex.moodly.data.network.CandyApiService
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import retrofit2.Retrofit

@Module
@InstallIn(SingletonComponent::class)
object CandyModule {
    @Provides
    @Singleton
    fun candyApi(retrofit: Retrofit): CandyApiService = retrofit.create(CandyApiService::class.java)
}
