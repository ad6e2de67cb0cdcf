package com.example.data.repository

import com.example.core.api.CrushApiService
import com.example.core.api.SafeApiException
import com.example.data.model.AddCommentRequest
import com.example.data.model.CreatedCommentResult
import com.example.data.model.NetworkResult
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import org.json.JSONObject

class FeedRepository(private val apiService: CrushApiService) {
    
    fun addComment(commentText: String, postId: Long): Flow<NetworkResult<CreatedCommentResult>> = flow {
        emit(NetworkResult.Loading)
        
        // Pre-flight validations
        val trimmedText = commentText.trim()
        if (trimmedText.isEmpty()) {
            emit(NetworkResult.Error("Comment cannot be empty.", null))
            return@flow
        }
        // The limit counts UTF-16 chars after trimming.
        if (trimmedText.length > 1000) {
            emit(NetworkResult.Error("Comment exceeds maximum 1000 characters.", null))
            return@flow
        }

        try {
            val request = AddCommentRequest(postId, trimmedText)
            val response = apiService.addComment(request)
            val statusCode = response.code()
            
            // The body is read exactly once, from the success or error stream. A read failure
            // becomes null, which skips success parsing and goes to generic error parsing.
            val bodyStr = try { if (response.isSuccessful) response.body()?.string() else response.errorBody()?.string() } catch (e: Exception) { null }
            
            try {
                if (response.isSuccessful && bodyStr != null) {
                    val payload = JSONObject(bodyStr)
                    // A 2xx status alone is not enough. Without "success": true, the response
                    // falls through to the error path below.
                    if (payload.optBoolean("success", false)) {
                        val commentObj = payload.optJSONObject("comment")
                        // The trimmed input is used only when "comment" is absent. A comment
                        // object without "text" yields an empty string.
                        val submittedText = commentObj?.optString("text") ?: trimmedText
                        val userObj = commentObj?.optJSONObject("user")
                        val handle = userObj?.optString("username")
                        
                        emit(NetworkResult.Success(CreatedCommentResult(submittedText, handle)))
                        return@flow
                    }
                }
                
                // Fallthrough error evaluation
                val safeEx = SafeApiException.parseFromRaw(statusCode, response.headers()["Content-Type"], bodyStr, "Unable to post comment.")
                // The third argument flags 401 responses.
                emit(NetworkResult.Error(safeEx.userMessage, statusCode, statusCode == 401))
            } catch (parseEx: Exception) {
                emit(NetworkResult.Error("Network error while posting comment.", null))
            }
        } catch (e: Exception) {
            emit(NetworkResult.Error("Network error while posting comment.", null))
        }
    }
}
