/*
 * Checks a name and username, sends them to the profile identity endpoint, and turns the outcome
 * into NetworkResult values emitted to the given collector. Loading always comes first, and a
 * failed local check emits an Error and returns before any request is made. The response body is
 * read once as text, and that text feeds both the success JSON check and the error parsing by
 * SafeApiException. A username conflict, found by status 409 or by wording in the message or body,
 * is always shown with one fixed message.
 */
package com.example.data.repository

import android.util.Log
import com.example.core.api.SafeApiException
import com.example.data.model.NetworkResult
import com.example.data.model.UpdateProfileIdentityRequest
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONObject

internal class UpdateProfileIdentityFlow(
    private val name: String,
    private val username: String,
    private val repository: ProfileOnboardingRepository
) {
    suspend operator fun invoke(collector: FlowCollector<NetworkResult<String>>) {
        // Loading is sent before validation, so a collector sees it even when a local check fails.
        collector.emit(NetworkResult.Loading)
        val trimmedName = name.trim()
        // Trimming comes before the prefix removal, and only one leading @ is dropped: " @bob "
        // becomes "bob", while "@@bob" keeps "@bob" and then fails the character check below.
        val trimmedUsername = username.trim().removePrefix("@")

        if (trimmedName.isBlank()) {
            collector.emit(NetworkResult.Error("Please enter your full name."))
            return
        }
        // Checks run in order and the first failure returns, so a blank name is reported before
        // any username rule; lengths count the stripped username.
        if (trimmedUsername.length < 3) {
            collector.emit(NetworkResult.Error("Username must be at least 3 characters."))
            return
        }
        if (trimmedUsername.length > 30) {
            collector.emit(NetworkResult.Error("Username must not exceed 30 characters."))
            return
        }
        val usernameRegex = Regex("^[A-Za-z0-9._]+$")
        if (!usernameRegex.matches(trimmedUsername)) {
            collector.emit(NetworkResult.Error("Username can only contain letters, numbers, dots, and underscores."))
            return
        }

        try {
            val req = UpdateProfileIdentityRequest(name = trimmedName, username = trimmedUsername)
            Log.d("CrushIdentity", "POST /profile/identity.php -> fields: [name, username], body: {name: \"$trimmedName\", username: \"$trimmedUsername\"}")
            val response = repository.apiService.updateProfileIdentity(req)
            val statusCode = response.code()
            val responseRawBodyObj = if (response.isSuccessful) response.body() else response.errorBody()
            // An OkHttp body can be read only once; a read failure gives null, which is handled
            // like an empty body.
            val responseRawBody: String? = try {
                responseRawBodyObj?.string()
            } catch (e: Exception) {
                null
            }
            val contentType = response.headers()["Content-Type"]
            Log.d("CrushIdentity", "POST /profile/identity.php response -> HTTP $statusCode, body: $responseRawBody")
            if (response.isSuccessful && !responseRawBody.isNullOrBlank()) {
                val successJson = try {
                    JSONObject(responseRawBody)
                } catch (e: Exception) {
                    null
                }
                // A body that is not JSON, or JSON without a success key, counts as success; only
                // an explicit false leads to the error branch.
                val isSuccess = successJson?.optBoolean("success", true) ?: true
                if (isSuccess) {
                    val message = successJson?.optString("message")?.takeIf { it.isNotBlank() }
                        ?: "Name and username updated successfully."
                    collector.emit(NetworkResult.Success(message))
                } else {
                    val message = successJson?.optString("message")?.takeIf { it.isNotBlank() } ?: "Unable to update name and username."
                    // A message such as "Username already exists" matches because it names the
                    // username and uses one of the three words; "Name already set" does not.
                    val isConflictMsg = message.contains("username", ignoreCase = true) && (
                        message.contains("taken", ignoreCase = true) ||
                            message.contains("exists", ignoreCase = true) ||
                            message.contains("already", ignoreCase = true)
                    )
                    val finalMsg = if (isConflictMsg) "That username is already taken." else message
                    collector.emit(NetworkResult.Error(finalMsg, statusCode))
                }
                return
            }
            // Non-2xx response or empty success body
            val defaultErrorMsg = when (statusCode) {
                409 -> "That username is already taken."
                422 -> "Please check your name and username."
                else -> "Unable to update identity. Please try again."
            }
            val apiEx = SafeApiException.parseFromRaw(statusCode, contentType, responseRawBody, defaultErrorMsg)
            // A status other than 409 still counts as a conflict when the raw body mentions the
            // username together with taken, exists or already.
            val isConflict = statusCode == 409 || (
                responseRawBody != null && responseRawBody.contains("username", ignoreCase = true) && (
                    responseRawBody.contains("taken", ignoreCase = true) ||
                        responseRawBody.contains("exists", ignoreCase = true) ||
                        responseRawBody.contains("already", ignoreCase = true)
                )
            )
            val finalUserMsg = if (isConflict) "That username is already taken." else apiEx.userMessage
            // The third argument is true only for HTTP 401.
            collector.emit(NetworkResult.Error(finalUserMsg, statusCode, statusCode == 401, apiEx.safeResponseData))
        } catch (e: CancellationException) {
            // A cancellation or a collector's early stop passes on: no second value may follow it.
            throw e
        } catch (e: Exception) {
            // Any other exception from the request or parsing becomes a generic message with no
            // status code.
            collector.emit(NetworkResult.Error("Network error updating identity. Please check your connection.", null))
        }
    }
}
