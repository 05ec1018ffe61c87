/*
 * Builds the single OkHttpClient and Retrofit that all API interfaces share. Every request passes
 * through the interceptor, which reads the session token at that moment, so a login or logout
 * applies to the next call without rebuilding the client.
 */
package com.meldabex.moodly.data.network

import android.os.Handler
import android.os.Looper
import com.meldabex.moodly.config.AppEnvironment
import com.meldabex.moodly.data.local.SessionStore
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/** Retrofit on AppEnvironment.apiBaseUrlWithTrailingSlash; OkHttp sends the signed-in token. */
@Module
@InstallIn(SingletonComponent::class)
object NetworkModule {
    @Provides
    @Singleton
    fun okHttpClient(sessionStore: SessionStore): OkHttpClient = OkHttpClient.Builder()
        .addInterceptor { chain ->
            val token = sessionStore.token
            // A null or blank token sends the request unchanged, with no Authorization header.
            // header() replaces any value already set instead of adding a second one.
            val request = if (token.isNullOrBlank()) chain.request() else {
                chain.request().newBuilder().header("Authorization", "Bearer $token").build()
            }
            chain.proceed(request)
        }
        .build()

    @Provides
    @Singleton
    fun retrofit(client: OkHttpClient): Retrofit = Retrofit.Builder()
        .baseUrl(AppEnvironment.apiBaseUrlWithTrailingSlash)
        .client(client)
        // Answers resume on the main thread, as Retrofit does on a device (under a JVM host it would not).
        .callbackExecutor { command -> Handler(Looper.getMainLooper()).post(command) }
        .addConverterFactory(GsonConverterFactory.create())
        .build()
}
