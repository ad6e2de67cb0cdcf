package com.example.core.api

import com.example.core.security.SecureTokenStorage
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds the stored session token as a Bearer Authorization header. Requests go out unchanged
 * while no token is stored.
 */
class AuthInterceptor(private val tokenStorage: SecureTokenStorage) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val token = tokenStorage.getToken()
        if (token.isNullOrBlank()) return chain.proceed(chain.request())
        return chain.proceed(
            chain.request().newBuilder().header("Authorization", "Bearer $token").build()
        )
    }
}
