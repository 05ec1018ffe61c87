package com.meldabex.moodly.data.network

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import retrofit2.Retrofit

/** The API of the H5 bridge. */
@Module
@InstallIn(SingletonComponent::class)
object H5ApiModule {
    @Provides
    @Singleton
    fun h5Api(retrofit: Retrofit): H5ApiService = retrofit.create(H5ApiService::class.java)
}
