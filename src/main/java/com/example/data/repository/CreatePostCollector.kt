/*
 * Uploads a new post as a multipart request and reports progress to the flow collector as
 * NetworkResult values. Loading is emitted first, then input limits are checked, each image URI is
 * read into a form part, and createPost is called. Success needs both an HTTP success status and a
 * JSON body whose "success" flag is true; other outcomes emit an Error.
 */
package com.example.data.repository

import android.content.Context
import android.net.Uri
import com.example.core.api.CrushApiService
import com.example.core.api.SafeApiException
import com.example.data.model.NetworkResult
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.FlowCollector
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

suspend fun FlowCollector<NetworkResult<Unit>>.emitCreatePost(
    apiService: CrushApiService,
    imageUris: List<Uri>,
    caption: String,
    visibility: String,
    context: Context
) {
    // Loading comes before validation, so rejected input still yields Loading then Error.
    emit(NetworkResult.Loading)
    
    if (imageUris.isEmpty()) {
        emit(NetworkResult.Error("Please select at least 1 photo for your post.", null))
        return
    }
    
    if (imageUris.size > 10) {
        emit(NetworkResult.Error("Maximum 10 photos allowed.", null))
        return
    }

    // Length is checked before trimming, so 2201 characters are rejected even if trimming would
    // shorten them.
    if (caption.length > 2200) {
        emit(NetworkResult.Error("Caption exceeds maximum 2200 characters.", null))
        return
    }
    
    try {
        val captionRequestBody = caption.trim().toRequestBody("text/plain".toMediaTypeOrNull())
        val visibilityRequestBody = visibility.toRequestBody("text/plain".toMediaTypeOrNull())

        // Build file parts by reading each URI's bytes through the content resolver
        val mediaParts = mutableListOf<MultipartBody.Part>()
        imageUris.forEachIndexed { index, uri ->
            val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            if (bytes != null && bytes.isNotEmpty()) {
                // The filename ends in .jpg whatever type is used here.
                val mimeType = context.contentResolver.getType(uri) ?: "image/jpeg"
                val requestBody = bytes.toRequestBody(mimeType.toMediaTypeOrNull())
                val part = MultipartBody.Part.createFormData(
                    "media[]",
                    "post_image_${index}.jpg",
                    requestBody
                )
                mediaParts.add(part)
            }
        }

        if (mediaParts.isEmpty()) {
            emit(NetworkResult.Error("Failed to process selected image files.", null))
            return
        }

        val response = apiService.createPost(
            captionRequestBody,
            visibilityRequestBody,
            mediaParts
        )

        val statusCode = response.code()
        var rawBody: String? = null
        try {
            // If reading fails, rawBody stays null and the response goes to error parsing.
            rawBody = if (response.isSuccessful) response.body()?.string() else response.errorBody()?.string()
        } catch (e: Exception) {
            // Keep body null
        }

        if (response.isSuccessful && rawBody != null) {
            // A success status with a non-JSON body throws here and ends in the generic network
            // error.
            val json = JSONObject(rawBody)
            if (json.optBoolean("success", false)) {
                emit(NetworkResult.Success(Unit))
                return
            }
        }

        val safeEx = SafeApiException.parseFromRaw(
            statusCode,
            response.headers()["Content-Type"],
            rawBody,
            "Unable to create post."
        )
        emit(
            NetworkResult.Error(
                safeEx.userMessage,
                statusCode,
                statusCode == 401
            )
        )
    } catch (e: CancellationException) {
        // A cancellation or a collector's early stop passes on: no second value may follow it.
        throw e
    } catch (e: Exception) {
        // Content resolver read failures also end here, with no status code.
        emit(NetworkResult.Error("Network error while creating post.", null))
    }
}
