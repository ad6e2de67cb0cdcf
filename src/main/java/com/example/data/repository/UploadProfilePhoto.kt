/*
 * Uploads image bytes as a multipart "photo" part and emits the outcome as NetworkResult values
 * into the calling flow collector. Loading is emitted first, followed by a Success or an Error. A
 * counting request body wraps the bytes so that onProgressUpdate receives the fraction written
 * while OkHttp streams the upload. The response text is read once, then either checked as JSON for
 * a success flag and message or passed to SafeApiException.parseFromRaw to build the error.
 */
package com.example.data.repository

import com.example.core.api.SafeApiException
import com.example.data.model.NetworkResult
import kotlinx.coroutines.flow.FlowCollector
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.buffer
import org.json.JSONObject

internal suspend fun FlowCollector<NetworkResult<String>>.uploadProfilePhoto(
    repository: ProfileOnboardingRepository,
    imageBytes: ByteArray,
    mimeType: String,
    fileName: String,
    onProgressUpdate: (progress: Float) -> Unit
) {
    emit(NetworkResult.Loading)
    // An empty array ends the call before any request is built, so the API is never called with a
    // zero-length part.
    if (imageBytes.isEmpty()) {
        emit(
            NetworkResult.Error(
                userMessage = "No image selected for upload."
            )
        )
        return
    }
    try {
        val baseRequestBody = imageBytes.toRequestBody(mimeType.toMediaTypeOrNull())
        // Wraps the image body and reports the fraction of bytes written so far.
        val countingRequestBody = object : RequestBody() {
            override fun contentType(): MediaType? = baseRequestBody.contentType()

            override fun contentLength(): Long = baseRequestBody.contentLength()

            override fun writeTo(sink: BufferedSink) {
                // For a byte-array body this is the array size, so a 2000-byte image reports 0.5
                // after 1000 bytes are written.
                val totalBytes = contentLength()
                val countingSink = object : ForwardingSink(sink) {
                    var bytesWritten = 0L

                    override fun write(source: Buffer, byteCount: Long) {
                        super.write(source, byteCount)
                        bytesWritten += byteCount
                        // Skips the callback when the length is zero or unknown (-1), which would
                        // otherwise divide by zero or give a negative fraction.
                        if (totalBytes > 0) {
                            onProgressUpdate(bytesWritten.toFloat() / totalBytes)
                        }
                    }
                }
                val bufferedSink = countingSink.buffer()
                baseRequestBody.writeTo(bufferedSink)
                // The buffered sink hands bytes to write() in chunks, and this flush pushes the
                // last chunk through so the count reaches the full length.
                bufferedSink.flush()
            }
        }

        val photoPart = MultipartBody.Part.createFormData(
            "photo",
            fileName,
            countingRequestBody
        )

        val response = repository.apiService.uploadProfilePhoto(photoPart)
        val httpCode = response.code()

        // A failed body read yields null instead of an exception, so the status code still drives
        // the error path below.
        val rawText: String? = try {
            if (response.isSuccessful) response.body()?.string() else response.errorBody()?.string()
        } catch (ex: Exception) {
            null
        }

        val contentType = response.headers()["Content-Type"]

        if (response.isSuccessful) {
            // A 2xx response with blank text skips this block and falls through to parseFromRaw,
            // so it is reported as an error.
            if (!rawText.isNullOrBlank()) {
                val jsonObj = try { JSONObject(rawText) } catch (e: Exception) { null }
                // A missing or unparsable JSON body counts as success, and only an explicit
                // "success": false turns a 2xx into an error.
                val isSuccess = jsonObj?.optBoolean("success", true) ?: true

                if (isSuccess) {
                    val successMessage = jsonObj?.optString("message")?.takeIf { it.isNotBlank() }
                        ?: "Profile photo uploaded successfully."
                    emit(NetworkResult.Success(successMessage))
                    return
                } else {
                    val backendError = jsonObj?.optString("message")?.takeIf { it.isNotBlank() } ?: "Unable to upload profile photo."
                    emit(
                        NetworkResult.Error(
                            userMessage = backendError,
                            statusCode = httpCode
                        )
                    )
                    return
                }
            }
        }

        val safeException = SafeApiException.parseFromRaw(
            statusCode = httpCode,
            contentType = contentType,
            rawBody = rawText,
            fallbackMessage = "Unable to upload profile photo. Please try again."
        )

        emit(
            NetworkResult.Error(
                userMessage = safeException.userMessage,
                statusCode = httpCode,
                isUnauthorized = (httpCode == 401),
                safeData = safeException.safeResponseData
            )
        )
        return
    } catch (e: Exception) {
        emit(
            NetworkResult.Error(
                userMessage = "Network error uploading photo. Please try again.",
                statusCode = null
            )
        )
        return
    }
}
