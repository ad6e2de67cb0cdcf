/*
 * Lazily builds and caches one Moshi, one OkHttpClient and one Retrofit service, each under a lock
 * with a double null check so that concurrent callers share a single instance. buildService gets
 * the client and Moshi through the same getters, so the service and any other caller of
 * getOkHttpClient share one client with its interceptors. Only the first caller's application
 * context is used.
 */
package com.example.core.api

import android.content.Context
import com.example.core.security.SecureTokenStorage
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

/**
 * Central Retrofit + OkHttp client.
 *
 * Usage — call with application context (from Application or Activity):
 *   val apiService = CrushApiClient.getApiService(context)
 */
object CrushApiClient {

    /**
     * Volatile so that a reference written inside the lock is seen by threads reading it on the
     * unlocked fast path.
     */
    @Volatile private var moshi:           Moshi?          = null
    @Volatile private var okHttpClient:    OkHttpClient?   = null
    @Volatile private var apiService:      CrushApiService? = null

    fun getMoshi(): Moshi =
        moshi ?: synchronized(this) {
            moshi ?: Moshi.Builder()
                .addLast(KotlinJsonAdapterFactory())
                .build()
                .also { moshi = it }
        }

    fun getOkHttpClient(context: Context): OkHttpClient =
        okHttpClient ?: synchronized(this) {
            // The second null check inside the lock means two threads that both saw null build the
            // client only once.
            okHttpClient ?: buildOkHttpClient(context.applicationContext)
                .also { okHttpClient = it }
        }

    fun getService(context: Context): CrushApiService =
        apiService ?: synchronized(this) {
            apiService ?: buildService(context.applicationContext)
                .also { apiService = it }
        }

    fun getApiService(context: Context): CrushApiService = getService(context)

    private fun buildOkHttpClient(appContext: Context): OkHttpClient {
        val tokenStorage = SecureTokenStorage.getInstance(appContext)

        val loggingInterceptor = HttpLoggingInterceptor().apply {
            // BASIC logs only request and response lines, not headers, so the auth header stays
            // out of the log.
            level = HttpLoggingInterceptor.Level.BASIC
        }

        return OkHttpClient.Builder()
            // Auth interceptor runs first so every request has the header before logging
            .addInterceptor(AuthInterceptor(tokenStorage))
            // Logging runs last so it sees the full outgoing request
            .addInterceptor(loggingInterceptor)
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .build()
    }

    private fun buildService(appContext: Context): CrushApiService {
        val client = getOkHttpClient(appContext)
        val moshiInstance = getMoshi()

        // The base URL is read once here, so a later change to the property does not affect the
        // cached service.
        val retrofit = Retrofit.Builder()
            .baseUrl(CrushApiConfig.API_BASE_URL)
            .client(client)
            .addConverterFactory(MoshiConverterFactory.create(moshiInstance))
            .build()

        return retrofit.create(CrushApiService::class.java)
    }
}
