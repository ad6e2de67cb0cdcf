/*
 * Password-change body whose alias fields default to current_password or confirm_password, so each
 * value goes out under several key names.
 */
package com.example.data.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ChangePasswordRequest(
    val current_password: String,
    val old_password: String = current_password,
    val new_password: String,
    val confirm_password: String,
    val confirm_new_password: String = confirm_password,
    val password_confirmation: String = confirm_password,
    val confirmPassword: String = confirm_password
)
