/*
 * Login request body; device_name defaults from CrushApiConfig and keeps its snake_case key.
 */
package com.example.data.model

import com.example.core.api.CrushApiConfig
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class LoginRequest(
    val login: String,
    val password: String,
    val device_name: String = CrushApiConfig.DEVICE_NAME
)
