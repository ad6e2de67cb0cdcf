/*
 * Carries a required login plus optional email and username; a generated Moshi adapter serializes
 * it.
 */
package com.example.data.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ForgotPasswordRequest(
    val login: String,
    val email: String? = null,
    val username: String? = null
)
