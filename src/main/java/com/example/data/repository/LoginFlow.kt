/*
 * Runs one sign-in attempt as a flow of results. It emits Loading, checks the input, calls the
 * login endpoint through the repository, and on a usable token saves that token and the user id
 * before emitting Success. The other paths each end in one Error: blank input, a false success
 * flag, a missing token, a non-2xx status or a thrown exception.
 */
package com.example.data.repository

import com.example.core.api.SafeApiException
import com.example.data.model.LoginRequest
import com.example.data.model.LoginResult
import com.example.data.model.NetworkResult
import com.example.data.model.TokenExtractor
import com.example.data.model.User
import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONObject

internal suspend fun FlowCollector<NetworkResult<LoginResult>>.loginFlow(
    repository: AuthRepository,
    login: String,
    password: String
) {
    emit(NetworkResult.Loading)
    if (login.isBlank() || password.isBlank()) {
        emit(NetworkResult.Error("Please enter your email/username and password."))
        return
    }

    try {
        val loginRequest = LoginRequest(login.trim(), password, "CRUSH Android")
        val response = repository.apiService.login(loginRequest)
        val statusCode = response.code()
        // A failed body read becomes null, so it falls into the default-message handling instead
        // of being thrown.
        val rawBody = try {
            val responseBody = if (response.isSuccessful) response.body() else response.errorBody()
            responseBody?.string()
        } catch (e: Exception) {
            null
        }
        val contentType = response.headers()["Content-Type"]

        if (response.isSuccessful && !rawBody.isNullOrBlank()) {
            val jsonObj = try { JSONObject(rawBody) } catch (e: Exception) { null }
            // A body that isn't a JSON object, or that has no "success" key, counts as success;
            // only an explicit false goes to the message branch.
            val successFlag = jsonObj?.optBoolean("success", true) ?: true

            if (successFlag) {
                // The token is taken from the raw text, not from jsonObj, so this step does not
                // need the JSON parse to have succeeded.
                val token = TokenExtractor.extractToken(rawBody)
                if (token.isNullOrBlank()) {
                    emit(NetworkResult.Error("Login succeeded but no authentication token was returned."))
                    return
                }
                repository.tokenStorage.saveToken(token)
                val message = jsonObj?.optString("message")
                // The user may sit at the top level or inside "data"
                var user = jsonObj?.optJSONObject("user")?.let { User.fromJson(it) }
                if (user == null) {
                    user = jsonObj?.optJSONObject("data")?.optJSONObject("user")?.let { User.fromJson(it) }
                }
                // The user id is stored only when a user object was found in either place and has
                // an id.
                user?.id?.let { repository.tokenStorage.saveUserId(it) }
                emit(NetworkResult.Success(LoginResult(token, message, user)))
            } else {
                val msg = jsonObj?.optString("message")?.takeIf { it.isNotBlank() } ?: "Login failed. Please check your credentials."
                emit(NetworkResult.Error(msg, statusCode))
            }
        } else {
            // A 2xx with a blank or unreadable body also lands here, so a 200 with an empty body
            // gets "Unable to sign in."
            val defaultMsg = when (statusCode) {
                401 -> "Invalid email/username or password."
                429 -> "Too many attempts. Please wait a moment and try again."
                500 -> "Server temporarily unavailable. Please try again."
                else -> "Unable to sign in. Please try again."
            }
            val parsed = SafeApiException.parseFromRaw(statusCode, contentType, rawBody, defaultMsg)
            // The third argument is true only for status 401.
            emit(NetworkResult.Error(parsed.userMessage, statusCode, statusCode == 401, parsed.safeResponseData))
        }
    } catch (e: Exception) {
        // Any exception, including one from saving the token, gives this message with no status
        // code.
        emit(NetworkResult.Error("Network connection issue. Please check your internet connection.", null))
    }
}
