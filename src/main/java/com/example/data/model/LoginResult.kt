/*
 * Holds a login response: a token plus optional user and profile flags.
 */
package com.example.data.model

data class LoginResult(
    val token: String,
    val message: String? = null,
    val user: User? = null,
    val profileStatus: Boolean = false,
    val bioInfoOnly: Boolean = false
)
