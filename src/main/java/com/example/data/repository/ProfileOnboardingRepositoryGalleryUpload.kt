/*
 * Uploads one image as a multipart form part named "photo" and returns a cold flow that emits
 * Loading first, then one Success or Error per collection. The request body is wrapped in
 * CountingRequestBody so that onProgressUpdate is called during the upload. A successful status
 * with a non-blank body is read as JSON to choose Success or Error. Any other response goes to
 * SafeApiException.parseFromRaw for a user-facing message.
 */
package com.example.data.repository

import com.example.core.api.SafeApiException
import com.example.data.model.NetworkResult
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal fun ProfileOnboardingRepository.uploadGalleryPhotoFlow(
    imageBytes: ByteArray,
    mimeType: String,
    fileName: String,
    onProgressUpdate: (Float) -> Unit
): Flow<NetworkResult<String>> = flow {
    emit(NetworkResult.Loading)
    // An empty array still emits Loading first, then an Error, and makes no network call.
    if (imageBytes.isEmpty()) {
        emit(NetworkResult.Error(userMessage = "No image selected for upload."))
        return@flow
    }
    try {
        val requestFile = imageBytes.toRequestBody(mimeType.toMediaTypeOrNull())
        val progressRequestBody = CountingRequestBody(requestFile, onProgressUpdate)
        val filePart = MultipartBody.Part.createFormData("photo", fileName, progressRequestBody)
        val response = apiService.uploadGalleryPhoto(filePart)
        val code = response.code()
        // The body is read only here; if reading fails, the result is null and is handled like an
        // empty body.
        val responseBody = try { if (response.isSuccessful) response.body()?.string() else response.errorBody()?.string() } catch (_: Exception) { null }
        val responseBodyContentType = response.headers()["Content-Type"]
        // A successful status with a blank or unreadable body takes the error branch below.
        if (response.isSuccessful && !responseBody.isNullOrBlank()) {
            val json = try { JSONObject(responseBody) } catch (_: Exception) { null }
            // A body that is not JSON, or JSON without "success", counts as success; for example,
            // the body "ok" yields the default success message.
            val success = json?.optBoolean("success", true) ?: true
            if (success) {
                val message = json?.optString("message")?.takeIf { it.isNotBlank() } ?: "Gallery photo uploaded successfully."
                emit(NetworkResult.Success(data = message))
            } else {
                val msg = json?.optString("message")?.takeIf { it.isNotBlank() } ?: "Unable to upload gallery photo."
                emit(NetworkResult.Error(userMessage = msg, statusCode = code))
            }
        } else {
            val safeEx = SafeApiException.parseFromRaw(
                statusCode = code,
                contentType = responseBodyContentType,
                rawBody = responseBody,
                fallbackMessage = "Unable to upload gallery photo. Please try again."
            )
            // isUnauthorized is set only for status 401.
            emit(NetworkResult.Error(userMessage = safeEx.userMessage, statusCode = code, isUnauthorized = code == 401, safeData = safeEx.safeResponseData))
        }
    } catch (e: CancellationException) {
        // A cancellation or a collector's early stop passes on: no second value may follow it.
        throw e
    } catch (_: Exception) {
        // Any other exception here is reported without a status code.
        emit(NetworkResult.Error(userMessage = "Network error uploading gallery photo. Please try again.", statusCode = null))
    }
}
