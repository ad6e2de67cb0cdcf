/*
 * Models the state of a network call: Success carrying data, an Error with a message, status and
 * unauthorized flag, or the Loading and Idle states.
 */
package com.example.data.model

sealed interface NetworkResult<out T> {
    data class Success<out T>(val data: T) : NetworkResult<T>
    data class Error(
        val userMessage: String,
        val statusCode: Int? = null,
        val isUnauthorized: Boolean = false,
        val safeData: Map<String, Any?> = emptyMap()
    ) : NetworkResult<Nothing> {
        val message: String get() = userMessage
        @JvmName("checkUnauthorized") fun isUnauthorized(): Boolean = isUnauthorized
    }
    data object Loading : NetworkResult<Nothing>
    data object Idle : NetworkResult<Nothing>
}
