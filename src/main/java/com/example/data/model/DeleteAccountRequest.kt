/*
 * Moshi request body holding the password and confirmation strings.
 */
package com.example.data.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DeleteAccountRequest(
    val password: String,
    val confirmation: String
)
