/*
 * Saves the user's chosen interest ids through the API and reports the outcome as a flow: Loading
 * first, then an Error or a Success result. The response is read the same way as in the gallery
 * delete flow: a successful status with a non-blank body is judged by its JSON, and anything else
 * by SafeApiException.
 */
package com.example.data.repository

import com.example.core.api.SafeApiException
import com.example.data.model.NetworkResult
import com.example.data.model.SaveInterestsRequest
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import org.json.JSONObject

internal fun ProfileOnboardingRepository.saveInterestsFlow(interestIds: List<Long>): Flow<NetworkResult<String>> = flow {
    emit(NetworkResult.Loading)
    // An empty selection ends the flow with an error and no request is sent; duplicate ids in the
    // list are passed on as given.
    if (interestIds.isEmpty()) {
        emit(NetworkResult.Error("Please select your interests."))
        return@flow
    }
    try {
        val request = SaveInterestsRequest(interest_ids = interestIds)
        val response = apiService.saveInterests(request)

        val statusCode = response.code()
        // A body that cannot be read is treated as missing
        val rawBody = try {
            if (response.isSuccessful) response.body()?.string() else response.errorBody()?.string()
        } catch (e: Exception) {
            null
        }
        val contentType = response.headers()["Content-Type"]
        if (response.isSuccessful && !rawBody.isNullOrBlank()) {
            val json = try { JSONObject(rawBody) } catch (e: Exception) { null }
            val isSuccess = json?.optBoolean("success", true) ?: true
            if (isSuccess) {
                emit(NetworkResult.Success(json?.optString("message").takeIf { !it.isNullOrBlank() } ?: "Interests saved successfully."))
            } else {
                // This branch runs when the JSON carries success:false; {"success":false} with no
                // message yields Error("Unable to save interests.", statusCode).
                emit(NetworkResult.Error(json?.optString("message").takeIf { !it.isNullOrBlank() } ?: "Unable to save interests.", statusCode))
            }
        } else {
            val safeException = SafeApiException.parseFromRaw(statusCode, contentType, rawBody, "Unable to save interests. Please try again.")
            // The third argument is true only for status 401; every other failure status passes
            // false.
            emit(NetworkResult.Error(safeException.userMessage, statusCode, statusCode == 401, safeException.safeResponseData))
        }
    } catch (e: CancellationException) {
        // A cancellation or a collector's early stop passes on: no second value may follow it.
        throw e
    } catch (e: Exception) {
        emit(NetworkResult.Error("Network error saving interests.", null))
    }
}
