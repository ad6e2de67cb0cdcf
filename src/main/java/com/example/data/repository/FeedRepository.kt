/*
 * Wraps the feed, like, save, comment, delete, report and post-creation calls of CrushApiService,
 * each in a cold Flow of NetworkResult that runs on Dispatchers.IO. Each flow first emits Loading
 * and then, unless cancelled, one Success or Error. The reply body, or the error body, is read
 * once as a string and parsed with JSONObject. A 2xx reply counts as success only when its
 * "success" field is true, except in reportPost, which decides by status code. Failed replies go
 * through SafeApiException.parseFromRaw with a fallback message for each call, other exceptions
 * become an Error with a null status code, and one shared instance comes from getInstance.
 */
package com.example.data.repository

import android.content.Context
import android.net.Uri

import com.example.core.api.CrushApiClient
import com.example.core.api.CrushApiService
import com.example.core.api.SafeApiException
import com.example.data.model.AddCommentRequest
import com.example.data.model.CreatedCommentResult
import com.example.data.model.DeleteCommentRequest
import com.example.data.model.FeedResult
import com.example.data.model.LikeToggleResult
import com.example.data.model.NetworkResult
import com.example.data.model.PostCommentsResponse
import com.example.data.model.PostIdRequest
import com.example.data.model.PostLikesResponse
import com.example.data.model.ReportPostRequest
import com.example.data.model.SaveToggleResult

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/**
 * Holds no state besides the service. Every method builds a new cold flow, so nothing is sent
 * until a collector starts it, and collecting the same flow twice sends the request twice.
 */
class FeedRepository(private val apiService: CrushApiService) {

    /**
     * Fetches a page of the post feed.
     */
    fun getFeed(
        limit: Int = 10,
        beforeId: Long? = null,
        userId: Long? = null
    ): Flow<NetworkResult<FeedResult>> = flow {
        // Loading is always the first value, so a collector can show progress before the request
        // is made.
        emit(NetworkResult.Loading)
        try {
            val response = apiService.getFeed(limit, beforeId, userId, userId)
            val statusCode = response.code()
            // The body is read once into a string. A read failure yields null, which sends even a
            // 2xx reply to the error branch, where parseFromRaw is given a null body.
            val rawBody = try {
                if (response.isSuccessful) response.body()?.string() else response.errorBody()?.string()
            } catch (e: Exception) {
                null
            }

            // A 2xx reply with no body is handled like a failure, not as an empty success.
            if (response.isSuccessful && rawBody != null) {
                val jsonResponse = JSONObject(rawBody)
                // A missing "success" field counts as false. For example, a 200 reply of
                // {"posts":[]} ends in the error branch with status 200 and the 401 flag false.
                if (jsonResponse.optBoolean("success", false)) {
                    // FeedResult.fromJson receives the whole top-level object. If it throws, the
                    // generic catch below turns that into the feed error with a null status.
                    emit(NetworkResult.Success(FeedResult.fromJson(jsonResponse)))
                } else {
                    val safeEx = SafeApiException.parseFromRaw(
                        statusCode, response.headers().get("Content-Type"), rawBody,
                        "Unable to load your campus feed."
                    )
                    // Among these methods only getFeed passes safeResponseData on. The third
                    // argument is true only when the status is 401.
                    emit(NetworkResult.Error(safeEx.userMessage, statusCode, statusCode == 401, safeEx.safeResponseData))
                }
            } else {
                // The fallback text depends on status: a 401 gets "Session expired.", and any
                // other non-2xx reply or null body gets the feed message.
                val safeEx = SafeApiException.parseFromRaw(
                    statusCode, response.headers().get("Content-Type"), rawBody,
                    if (statusCode == 401) "Session expired." else "Unable to load your campus feed."
                )
                emit(NetworkResult.Error(safeEx.userMessage, statusCode, statusCode == 401, safeEx.safeResponseData))
            }
        } catch (e: CancellationException) {
            // A cancellation or a collector's early stop passes on: no second value may follow it.
            throw e
        } catch (e: Exception) {
            // Transport failures, JSON parse errors and any other exception thrown while building
            // the result all end here, with a null status code.
            emit(NetworkResult.Error("Unable to load your campus feed.", null))
        }
    }.flowOn(Dispatchers.IO)

    // ── Likes ────────────────────────────────────────────────────────────

    fun likePost(postId: Long): Flow<NetworkResult<LikeToggleResult>> = flow {
        emit(NetworkResult.Loading)
        try {
            // The id travels in a PostIdRequest body, the same request type that unlikePost,
            // savePost, unsavePost and deletePost send.
            val response = apiService.likePost(PostIdRequest(postId))
            val statusCode = response.code()
            val rawBody = try {
                if (response.isSuccessful) response.body()?.string() else response.errorBody()?.string()
            } catch (e: Exception) { null }
            if (response.isSuccessful && rawBody != null) {
                val json = JSONObject(rawBody)
                if (json.optBoolean("success", false)) {
                    // A missing "liked" field defaults to true here and to false in unlikePost. A
                    // missing "likes_count" becomes 0 rather than an error.
                    emit(NetworkResult.Success(
                        LikeToggleResult(
                            success = true,
                            liked = json.optBoolean("liked", true),
                            likesCount = json.optInt("likes_count", 0)
                        )
                    ))
                } else {
                    val safeEx = SafeApiException.parseFromRaw(statusCode, response.headers().get("Content-Type"), rawBody, "Unable to like post.")
                    // Unlike getFeed, these errors carry only the message, the status and the 401
                    // flag, with no response data.
                    emit(NetworkResult.Error(safeEx.userMessage, statusCode, statusCode == 401))
                }
            } else {
                val safeEx = SafeApiException.parseFromRaw(statusCode, response.headers().get("Content-Type"), rawBody, "Unable to like post.")
                emit(NetworkResult.Error(safeEx.userMessage, statusCode, statusCode == 401))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // JSON parse errors also land here, so a 2xx reply whose body is not JSON reports this
            // network error.
            emit(NetworkResult.Error("Network error while liking post.", null))
        }
    }.flowOn(Dispatchers.IO)

    /**
     * Follows likePost against the unlike endpoint. The only differences are the fallback messages
     * and that a missing "liked" field reads as false.
     */
    fun unlikePost(postId: Long): Flow<NetworkResult<LikeToggleResult>> = flow {
        emit(NetworkResult.Loading)
        try {
            val response = apiService.unlikePost(PostIdRequest(postId))
            val statusCode = response.code()
            val rawBody = try {
                if (response.isSuccessful) response.body()?.string() else response.errorBody()?.string()
            } catch (e: Exception) { null }
            if (response.isSuccessful && rawBody != null) {
                val json = JSONObject(rawBody)
                if (json.optBoolean("success", false)) {
                    emit(NetworkResult.Success(
                        LikeToggleResult(
                            success = true,
                            liked = json.optBoolean("liked", false),
                            likesCount = json.optInt("likes_count", 0)
                        )
                    ))
                } else {
                    val safeEx = SafeApiException.parseFromRaw(statusCode, response.headers().get("Content-Type"), rawBody, "Unable to unlike post.")
                    emit(NetworkResult.Error(safeEx.userMessage, statusCode, statusCode == 401))
                }
            } else {
                val safeEx = SafeApiException.parseFromRaw(statusCode, response.headers().get("Content-Type"), rawBody, "Unable to unlike post.")
                emit(NetworkResult.Error(safeEx.userMessage, statusCode, statusCode == 401))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            emit(NetworkResult.Error("Network error while unliking post.", null))
        }
    }.flowOn(Dispatchers.IO)

    // ── Saves ────────────────────────────────────────────────────────────

    fun savePost(postId: Long): Flow<NetworkResult<SaveToggleResult>> = flow {
        emit(NetworkResult.Loading)
        try {
            val response = apiService.savePost(PostIdRequest(postId))
            val statusCode = response.code()
            val rawBody = try {
                if (response.isSuccessful) response.body()?.string() else response.errorBody()?.string()
            } catch (e: Exception) { null }
            if (response.isSuccessful && rawBody != null) {
                val json = JSONObject(rawBody)
                if (json.optBoolean("success", false)) {
                    // A missing "saved" field reads as true here and as false in unsavePost,
                    // matching the state each call asks for.
                    emit(NetworkResult.Success(
                        SaveToggleResult(success = true, saved = json.optBoolean("saved", true))
                    ))
                } else {
                    val safeEx = SafeApiException.parseFromRaw(statusCode, response.headers().get("Content-Type"), rawBody, "Unable to save post.")
                    emit(NetworkResult.Error(safeEx.userMessage, statusCode, statusCode == 401))
                }
            } else {
                val safeEx = SafeApiException.parseFromRaw(statusCode, response.headers().get("Content-Type"), rawBody, "Unable to save post.")
                emit(NetworkResult.Error(safeEx.userMessage, statusCode, statusCode == 401))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            emit(NetworkResult.Error("Network error while saving post.", null))
        }
    }.flowOn(Dispatchers.IO)

    /**
     * Same steps as savePost against the unsave endpoint, with its own fallback messages and a
     * default of false for "saved".
     */
    fun unsavePost(postId: Long): Flow<NetworkResult<SaveToggleResult>> = flow {
        emit(NetworkResult.Loading)
        try {
            val response = apiService.unsavePost(PostIdRequest(postId))
            val statusCode = response.code()
            val rawBody = try {
                if (response.isSuccessful) response.body()?.string() else response.errorBody()?.string()
            } catch (e: Exception) { null }
            if (response.isSuccessful && rawBody != null) {
                val json = JSONObject(rawBody)
                if (json.optBoolean("success", false)) {
                    emit(NetworkResult.Success(
                        SaveToggleResult(success = true, saved = json.optBoolean("saved", false))
                    ))
                } else {
                    val safeEx = SafeApiException.parseFromRaw(statusCode, response.headers().get("Content-Type"), rawBody, "Unable to unsave post.")
                    emit(NetworkResult.Error(safeEx.userMessage, statusCode, statusCode == 401))
                }
            } else {
                val safeEx = SafeApiException.parseFromRaw(statusCode, response.headers().get("Content-Type"), rawBody, "Unable to unsave post.")
                emit(NetworkResult.Error(safeEx.userMessage, statusCode, statusCode == 401))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            emit(NetworkResult.Error("Network error while unsaving post.", null))
        }
    }.flowOn(Dispatchers.IO)

    // ── Comments / Delete Post ───────────────────────────────────────────

    fun addComment(postId: Long, commentText: String): Flow<NetworkResult<CreatedCommentResult>> = flow {
        // Loading is emitted before validation, so a rejected comment still yields Loading and
        // then Error, and no request is sent.
        emit(NetworkResult.Loading)
        // The text is trimmed before sending. An empty comment is rejected here, and so is one
        // over 1000 chars (counted in UTF-16 chars after trimming).
        val trimmedText = commentText.trim()
        if (trimmedText.isEmpty()) {
            emit(NetworkResult.Error("Comment cannot be empty.", null))
            // return@flow ends the flow right after the error, so the collector sees exactly two
            // values.
            return@flow
        }
        // For example, "  hi  " trims to "hi" (length 2) and is sent. A text of 1001 letters
        // padded with spaces trims to 1001 and is rejected here.
        if (trimmedText.length > 1000) {
            emit(NetworkResult.Error("Comment exceeds maximum 1000 characters.", null))
            return@flow
        }
        try {
            val response = apiService.addComment(AddCommentRequest(postId, trimmedText))
            val statusCode = response.code()
            val rawBody = try {
                if (response.isSuccessful) response.body()?.string() else response.errorBody()?.string()
            } catch (e: Exception) { null }
            if (response.isSuccessful && rawBody != null) {
                val json = JSONObject(rawBody)
                if (json.optBoolean("success", false)) {
                    // The trimmed text, not the raw input, goes to fromJson together with the
                    // reply object.
                    emit(NetworkResult.Success(CreatedCommentResult.fromJson(json, trimmedText)))
                } else {
                    val safeEx = SafeApiException.parseFromRaw(statusCode, response.headers().get("Content-Type"), rawBody, "Unable to add comment.")
                    emit(NetworkResult.Error(safeEx.userMessage, statusCode, statusCode == 401))
                }
            } else {
                val safeEx = SafeApiException.parseFromRaw(statusCode, response.headers().get("Content-Type"), rawBody, "Unable to add comment.")
                emit(NetworkResult.Error(safeEx.userMessage, statusCode, statusCode == 401))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            emit(NetworkResult.Error("Network error while adding comment.", null))
        }
    }.flowOn(Dispatchers.IO)

    /**
     * Loads the likes of one post. The id is passed to the service directly rather than in a
     * request body, and the whole reply object goes to PostLikesResponse.fromJson.
     */
    fun getPostLikes(postId: Long): Flow<NetworkResult<PostLikesResponse>> = flow {
        emit(NetworkResult.Loading)
        try {
            val response = apiService.getPostLikes(postId)
            val statusCode = response.code()
            val rawBody = try {
                if (response.isSuccessful) response.body()?.string() else response.errorBody()?.string()
            } catch (e: Exception) { null }
            if (response.isSuccessful && rawBody != null) {
                val json = JSONObject(rawBody)
                if (json.optBoolean("success", false)) {
                    emit(NetworkResult.Success(PostLikesResponse.fromJson(json)))
                } else {
                    val safeEx = SafeApiException.parseFromRaw(statusCode, response.headers().get("Content-Type"), rawBody, "Unable to load likes.")
                    emit(NetworkResult.Error(safeEx.userMessage, statusCode, statusCode == 401))
                }
            } else {
                val safeEx = SafeApiException.parseFromRaw(statusCode, response.headers().get("Content-Type"), rawBody, "Unable to load likes.")
                emit(NetworkResult.Error(safeEx.userMessage, statusCode, statusCode == 401))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            emit(NetworkResult.Error("Network error while loading likes.", null))
        }
    }.flowOn(Dispatchers.IO)

    /**
     * Loads a post's comments. limit defaults to 30 and beforeId to null, and both are passed to
     * the service unchanged.
     */
    fun getPostComments(
        postId: Long,
        beforeId: Long? = null,
        limit: Int = 30
    ): Flow<NetworkResult<PostCommentsResponse>> = flow {
        emit(NetworkResult.Loading)
        try {
            val response = apiService.getPostComments(postId, beforeId, limit)
            val statusCode = response.code()
            val rawBody = try {
                if (response.isSuccessful) response.body()?.string() else response.errorBody()?.string()
            } catch (e: Exception) { null }
            if (response.isSuccessful && rawBody != null) {
                val json = JSONObject(rawBody)
                if (json.optBoolean("success", false)) {
                    emit(NetworkResult.Success(PostCommentsResponse.fromJson(json)))
                } else {
                    val safeEx = SafeApiException.parseFromRaw(statusCode, response.headers().get("Content-Type"), rawBody, "Unable to load comments.")
                    emit(NetworkResult.Error(safeEx.userMessage, statusCode, statusCode == 401))
                }
            } else {
                val safeEx = SafeApiException.parseFromRaw(statusCode, response.headers().get("Content-Type"), rawBody, "Unable to load comments.")
                emit(NetworkResult.Error(safeEx.userMessage, statusCode, statusCode == 401))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            emit(NetworkResult.Error("Network error while loading comments.", null))
        }
    }.flowOn(Dispatchers.IO)

    /**
     * Succeeds with Unit only when the reply is 2xx with a true "success" field. No other reply
     * data is used.
     */
    fun deleteComment(commentId: Long): Flow<NetworkResult<Unit>> = flow {
        emit(NetworkResult.Loading)
        try {
            val response = apiService.deleteComment(DeleteCommentRequest(commentId))
            val statusCode = response.code()
            val rawBody = try {
                if (response.isSuccessful) response.body()?.string() else response.errorBody()?.string()
            } catch (e: Exception) { null }
            if (response.isSuccessful && rawBody != null) {
                val json = JSONObject(rawBody)
                if (json.optBoolean("success", false)) {
                    emit(NetworkResult.Success(Unit))
                } else {
                    val safeEx = SafeApiException.parseFromRaw(statusCode, response.headers().get("Content-Type"), rawBody, "Unable to delete comment.")
                    emit(NetworkResult.Error(safeEx.userMessage, statusCode, statusCode == 401))
                }
            } else {
                // A 403 gets its own fallback text for parseFromRaw. A 401 still sets the flag
                // below, and every other failure uses the generic delete message.
                val safeEx = SafeApiException.parseFromRaw(
                    statusCode, response.headers().get("Content-Type"), rawBody,
                    if (statusCode == 403) "You are not authorized to delete this comment." else "Unable to delete comment."
                )
                emit(NetworkResult.Error(safeEx.userMessage, statusCode, statusCode == 401))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            emit(NetworkResult.Error("Network error while deleting comment.", null))
        }
    }.flowOn(Dispatchers.IO)

    /**
     * Same checks as deleteComment, but the id is wrapped in a PostIdRequest and there is no
     * special 403 text.
     */
    fun deletePost(postId: Long): Flow<NetworkResult<Unit>> = flow {
        emit(NetworkResult.Loading)
        try {
            val response = apiService.deletePost(PostIdRequest(postId))
            val statusCode = response.code()
            val rawBody = try {
                if (response.isSuccessful) response.body()?.string() else response.errorBody()?.string()
            } catch (e: Exception) { null }
            if (response.isSuccessful && rawBody != null) {
                val json = JSONObject(rawBody)
                if (json.optBoolean("success", false)) {
                    emit(NetworkResult.Success(Unit))
                } else {
                    val safeEx = SafeApiException.parseFromRaw(statusCode, response.headers().get("Content-Type"), rawBody, "Unable to delete post.")
                    emit(NetworkResult.Error(safeEx.userMessage, statusCode, statusCode == 401))
                }
            } else {
                val safeEx = SafeApiException.parseFromRaw(statusCode, response.headers().get("Content-Type"), rawBody, "Unable to delete post.")
                emit(NetworkResult.Error(safeEx.userMessage, statusCode, statusCode == 401))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            emit(NetworkResult.Error("Network error while deleting post.", null))
        }
    }.flowOn(Dispatchers.IO)

    // ── Report ───────────────────────────────────────────────────────────

    fun reportPost(postId: Long, reason: String, description: String? = null): Flow<NetworkResult<String>> = flow {
        emit(NetworkResult.Loading)
        try {
            // The target type is always "post", and a null, empty or whitespace-only description
            // is sent as null.
            val response = apiService.reportPost(ReportPostRequest("post", postId, reason, description?.takeIf { it.isNotBlank() }))
            val statusCode = response.code()
            val rawBody = try {
                if (response.isSuccessful) response.body()?.string() else response.errorBody()?.string()
            } catch (e: Exception) { null }
            // Success is decided by status alone: the "success" field is not read, and any other
            // 2xx such as 204 takes the error branch. If "message" is absent, the default text
            // becomes the Success value.
            if ((statusCode == 200 || statusCode == 201) && rawBody != null) {
                val json = JSONObject(rawBody)
                emit(NetworkResult.Success(
                    json.optString("message", "Report submitted. Our moderation team can review it.")
                ))
            } else if (statusCode == 409 && rawBody != null) {
                // A 409 is returned as Success, carrying the server's message or the
                // duplicate-report text, so a repeated report does not reach the caller as a
                // failure.
                val json = JSONObject(rawBody)
                emit(NetworkResult.Success(
                    json.optString("message", "You already have a report for this item waiting for review.")
                ))
            } else {
                // Reached by every other status, and by 200, 201 or 409 when the body could not be
                // read.
                val safeEx = SafeApiException.parseFromRaw(statusCode, response.headers().get("Content-Type"), rawBody, "Unable to submit report.")
                emit(NetworkResult.Error(safeEx.userMessage, statusCode, statusCode == 401))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A 200, 201 or 409 reply whose body is not JSON also ends here, because JSONObject
            // throws.
            emit(NetworkResult.Error("Network error while submitting report.", null))
        }
    }.flowOn(Dispatchers.IO)

    // ── Post Creation (Multipart Upload) ──────────────────────────────────────

    /**
     * The upload itself is emitCreatePost (CreatePostCollector.kt), which also checks 1–10 photos and
     * the 2200-character caption before sending.
     */
    fun createPost(
        caption: String,
        visibility: String,
        imageUris: List<Uri>,
        context: Context
    ): Flow<NetworkResult<Unit>> = flow {
        // The helper emits straight into this flow's collector. flowOn below moves all of its
        // work, including anything it does with the URIs and the context, onto Dispatchers.IO.
        emitCreatePost(apiService, imageUris, caption, visibility, context)
    }.flowOn(Dispatchers.IO)

    /**
     * Keeps one repository for the whole process, shared by every caller of getInstance.
     */
    companion object {
        // @Volatile makes the instance written inside the lock visible to the unlocked read in
        // getInstance on other threads.
        @Volatile
        private var instance: FeedRepository? = null

        // Double-checked locking: the fast path reads without locking, and inside the lock the
        // field is checked again, so two threads racing on the first call still create only one
        // repository.
        fun getInstance(context: Context): FeedRepository {
            return instance ?: synchronized(this) {
                // Only the context of the call that creates the instance reaches
                // CrushApiClient.getService. Contexts passed in later calls are ignored.
                instance ?: FeedRepository(CrushApiClient.getService(context)).also { instance = it }
            }
        }
    }
}
