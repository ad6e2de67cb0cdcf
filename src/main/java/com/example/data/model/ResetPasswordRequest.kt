/*
 * Carries password-reset fields; the first three are required, and the rest are nullable and
 * default to null.
 */
package com.example.data.model

import com.squareup.moshi.JsonClass

/**
 * Moshi builds this class's JSON adapter from its constructor parameters.
 */
@JsonClass(generateAdapter = true)
data class ResetPasswordRequest(
    val password_reset_token: String,
    val new_password: String,
    val confirm_password: String,
    val reset_token: String? = null,
    val token: String? = null,
    val password: String? = null,
    val password_confirmation: String? = null,
    val email: String? = null,
    val login: String? = null
)
