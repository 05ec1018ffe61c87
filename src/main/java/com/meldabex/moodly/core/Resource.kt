package com.meldabex.moodly.core

/** Result of a repository call: the data, or an error with its cause and a message for the user. */
sealed class Resource<out T> {
    data class Success<out T>(val data: T) : Resource<T>()
    data class Error(val throwable: Throwable? = null, val message: String? = null) : Resource<Nothing>()
    data object Loading : Resource<Nothing>()

    companion object {
        fun <T> success(data: T): Resource<T> = Success(data)
        fun error(throwable: Throwable? = null, message: String? = null): Resource<Nothing> =
            Error(throwable, message ?: throwable?.message)
    }
}
