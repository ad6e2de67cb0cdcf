/*
 * Request body with five required string fields for registering a new account.
 */
package com.example.data.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class RegisterRequest(
    val name: String,
    val username: String,
    val email: String,
    val password: String,
    val date_of_birth: String
)
