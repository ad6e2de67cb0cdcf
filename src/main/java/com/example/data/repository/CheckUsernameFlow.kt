package com.example.data.repository

import android.util.Log
import com.example.core.api.CrushApiService
import com.example.core.api.SafeApiException
import com.example.data.model.NetworkResult
import com.example.data.model.UsernameAvailability
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONObject

/**
 * Performs a live username availability check.
 * Loading happens ONLY after client-side format validation passes.
 *
 * ── Response handling ──
 *   HTTP:  GET /profile/identity.php?username=<sanitized>
 *   HTTP 2xx — success        → NetworkResult.Success(parsed availability)
 *   HTTP 409 — taken          → NetworkResult.Success(available = false)
 *   other                     → NetworkResult.Error(msg, code)
 *
 * Never crashes on malformed JSON. Error bodies are sanitized by
 * SafeApiException.parseFromRaw.
 */
internal suspend fun FlowCollector<NetworkResult<UsernameAvailability>>.checkUsernameFlow(
    username: String,
    apiService: CrushApiService
) {
    // Only one leading "@" is removed, after trimming, so " @ab_c " becomes "ab_c" (4 characters).
    // Every check below sees this value.
    val sanitized = username.trim().removePrefix("@")

    // ── Step 1: Client-side format validation (no network involved) ──
    if (sanitized.length < 3) {
        emit(NetworkResult.Error("Username must be at least 3 characters."))
        return
    }
    if (sanitized.length > 30) {
        emit(NetworkResult.Error("Username must not exceed 30 characters."))
        return
    }
    // The length checks run first, so an empty string never gets here.
    if (!sanitized.matches("^[A-Za-z0-9._]+$".toRegex())) {
        emit(NetworkResult.Error("Only letters, numbers, dots, and underscores allowed."))
        return
    }

    // ── Step 2: Only now transition to Loading ──
    emit(NetworkResult.Loading)

    // ── Step 3: Execute API call safely ──
    try {
        val response = apiService.checkUsername(sanitized)
        val status = response.code()

        // The body stream is read once, here, for both outcomes. A read failure gives null, so the
        // code below falls back to its default messages.
        val rawBody = try {
            if (response.isSuccessful) {
                response.body()?.string()
            } else {
                response.errorBody()?.string()
            }
        } catch (e: Exception) {
            null
        }

        Log.d("CrushIdentity", "GET /profile/identity.php?username=$sanitized -> HTTP $status, body: $rawBody")

        // Hardened JSON extraction — malformed body won't crash the flow
        val jsonObj = try {
            // A null, blank or non-JSON body becomes null instead of throwing. Each branch below
            // then uses its own fallback.
            if (!rawBody.isNullOrBlank()) JSONObject(rawBody) else null
        } catch (e: Exception) {
            null
        }

        when {
            response.isSuccessful -> {
                // On 2xx, a missing or unparseable body counts as available.
                val result = if (jsonObj != null) {
                    UsernameAvailability.fromJson(jsonObj, status)
                } else {
                    // No parseable body → treat as available
                    UsernameAvailability(available = true, message = "✓ Username available")
                }
                emit(NetworkResult.Success(result))
            }
            // 409 is never 2xx, so it can only reach this branch.
            status == 409 -> {
                // HTTP 409 — username is taken
                val message = jsonObj?.optString("message")?.takeIf { it.isNotBlank() }
                    ?: "That username is already taken."
                emit(
                    NetworkResult.Success(
                        UsernameAvailability(
                            available = false,
                            message = message,
                            field = "username"
                        )
                    )
                )
            }
            else -> {
                // Other statuses — parse safely via SafeApiException sanitizer
                val safeEx = SafeApiException.parseFromRaw(
                    statusCode = status,
                    contentType = response.headers()["Content-Type"],
                    rawBody = rawBody,
                    fallbackMessage = "Unable to verify username availability."
                )
                emit(
                    NetworkResult.Error(
                        userMessage = safeEx.userMessage,
                        statusCode = status,
                        safeData = safeEx.safeResponseData
                    )
                )
            }
        }
    } catch (e: CancellationException) {
        // A cancellation or a collector's early stop passes on: no second value may follow it.
        throw e
    } catch (e: Exception) {
        // Any other exception from the call or the parsing ends the flow with an error that has no
        // status code.
        emit(NetworkResult.Error("Network error checking username.", null))
    }
}
