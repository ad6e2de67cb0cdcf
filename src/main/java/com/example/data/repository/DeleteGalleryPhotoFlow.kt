/*
 * Deletes one gallery photo by id through the API and reports the outcome as a flow: Loading
 * first, then an Error or a Success result. A successful HTTP status with a readable, non-blank
 * body is judged by its JSON, while any other response goes to SafeApiException for a user-facing
 * message.
 */
package com.example.data.repository

import android.util.Log
import com.example.core.api.SafeApiException
import com.example.data.model.DeleteGalleryPhotoRequest
import com.example.data.model.NetworkResult
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import org.json.JSONObject

internal fun ProfileOnboardingRepository.deleteGalleryPhotoFlow(photoId: Long): Flow<NetworkResult<String>> = flow {
    emit(NetworkResult.Loading)
    // Ids of zero or below end the flow with an error before any request is sent.
    if (photoId <= 0L) {
        emit(NetworkResult.Error("Valid photo id is required for deletion."))
        return@flow
    }
    try {
        Log.d("CrushGallery", "CRUSH_GALLERY_DELETE photoId=$photoId")
        val request = DeleteGalleryPhotoRequest(photo_id = photoId)
        val response = apiService.deleteGalleryPhoto(request)

        val statusCode = response.code()
        // A body that cannot be read is treated as missing
        val rawBody = try {
            if (response.isSuccessful) response.body()?.string() else response.errorBody()?.string()
        } catch (e: Exception) {
            null
        }
        val contentType = response.headers()["Content-Type"]
        // A 2xx reply with an empty or blank body does not count as success; it takes the else
        // branch.
        if (response.isSuccessful && !rawBody.isNullOrBlank()) {
            val json = try { JSONObject(rawBody) } catch (e: Exception) { null }
            // Bodies that are not JSON, or JSON without a success key, count as success: for
            // example {"message":"Gone"} yields Success("Gone").
            val isSuccess = json?.optBoolean("success", true) ?: true
            if (isSuccess) {
                emit(NetworkResult.Success(json?.optString("message").takeIf { !it.isNullOrBlank() } ?: "Photo deleted successfully."))
            } else {
                emit(NetworkResult.Error(json?.optString("message").takeIf { !it.isNullOrBlank() } ?: "Unable to delete photo.", statusCode))
            }
        } else {
            val safeException = SafeApiException.parseFromRaw(statusCode, contentType, rawBody, "Unable to delete photo. Please try again.")
            emit(NetworkResult.Error(safeException.userMessage, statusCode, statusCode == 401, safeException.safeResponseData))
        }
    } catch (e: Exception) {
        emit(NetworkResult.Error("Network error deleting gallery photo. Please try again.", null))
    }
}
