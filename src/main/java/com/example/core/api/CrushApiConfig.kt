package com.example.core.api

/**
 * Retrofit.baseUrl throws if API_BASE_URL lacks its trailing slash.
 */
object CrushApiConfig {
    /**
     * REST API base — always ends with trailing slash. The JVM property crush.api.baseUrl
     * overrides it.
     */
    val API_BASE_URL: String get() = System.getProperty("crush.api.baseUrl", "https://app.example/api/")

    /** Web base URL. */
    const val WEB_BASE_URL  = "https://app.example/"

    const val DEVICE_NAME   = "CRUSH Android"
}
