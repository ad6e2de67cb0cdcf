/*
 * Wraps the story endpoints of the API service as cold Flows that run their network work on the IO
 * dispatcher. Each method makes one call and reads the response body or error body once, as a
 * string. It then decides success from the HTTP status and, for most calls, from the JSON, and
 * emits a NetworkResult. Failures are turned into an Error by SafeApiException.parseFromRaw,
 * carrying a user message, the HTTP code and a flag that is true only for 401; a thrown exception
 * becomes a fixed network message with a null code. The feed, create, engagement and delete calls
 * emit Loading first, while view and like do not.
 */
package com.example.data.repository

import android.content.Context
import android.net.Uri
import android.util.Log

import com.example.core.api.CrushApiClient
import com.example.core.api.CrushApiService
import com.example.core.api.SafeApiException
import com.example.data.model.NetworkResult
import com.example.data.model.StoryEngagementResult
import com.example.data.model.StoryFeedResult
import com.example.data.model.StoryIdRequest

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/**
 * Holds no state besides the injected service, so one shared instance from getInstance serves
 * every caller.
 */
class StoryRepository(private val apiService: CrushApiService) {

    companion object {
        /**
         * Volatile so a write made inside the lock is seen by threads that do the unlocked first
         * read in getInstance.
         */
        @Volatile
        private var INSTANCE: StoryRepository? = null

        fun getInstance(context: Context): StoryRepository {
            // Double-checked: the fast path skips the lock, and the second check inside
            // synchronized stops two threads from both creating an instance. The context is only
            // used on the first call; later calls ignore it.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: StoryRepository(CrushApiClient.getService(context)).also { instance ->
                    INSTANCE = instance
                }
            }
        }
    }

    /**
     * currentUserId is passed through to StoryFeedResult.fromJson, and null is allowed.
     */
    fun getStoriesFeed(currentUserId: Long? = null): Flow<NetworkResult<StoryFeedResult>> = flow {
        emit(NetworkResult.Loading)
        try {
            val response = apiService.getStoriesFeed()
            val code = response.code()
            // A failure while reading the body gives null, which sends even a 2xx response to the
            // error branch.
            val rawBody = try {
                if (response.isSuccessful) response.body()?.string() else response.errorBody()?.string()
            } catch (e: Exception) {
                null
            }

            if (response.isSuccessful && rawBody != null) {
                try {
                    // Any Throwable from logging is swallowed, so it cannot reach the outer catch
                    // and turn a good response into a network error.
                    Log.d("CRUSH_FEED_RAW_JSON", "RAW STORIES FEED RESPONSE (code $code):\n$rawBody")
                } catch (_: Throwable) {}
                
                // A body that is not a JSON object throws here, and the outer catch reports it as
                // the generic network error.
                val json = JSONObject(rawBody)
                // The feed endpoint reports success in several different shapes
                val isSuccess = json.optBoolean("success", false) || 
                                json.optInt("success", 0) == 1 || 
                                json.optString("status").equals("success", ignoreCase = true) || 
                                json.has("data") || 
                                json.has("stories") || 
                                json.has("your_story") || 
                                json.has("my_story")

                // Any one signal is enough. For example, {"success":false,"data":[]} counts as
                // success because it has a "data" key, and {"success":1} passes through the optInt
                // check.
                if (isSuccess) {
                    val feedResult = StoryFeedResult.fromJson(json, currentUserId)
                    emit(NetworkResult.Success(feedResult))
                } else {
                    // This is a 2xx response whose body shows none of the signals. Unlike the
                    // other methods, it also forwards safeResponseData.
                    val safeEx = SafeApiException.parseFromRaw(code, response.headers()["Content-Type"], rawBody, "Unable to load stories.")
                    emit(NetworkResult.Error(safeEx.userMessage, code, code == 401, safeEx.safeResponseData))
                }
            } else {
                // A 401 gets a session-specific default message, and the third argument marks the
                // result as an auth failure.
                val defaultErr = if (code == 401) "Session expired." else "Unable to load stories."
                val safeEx = SafeApiException.parseFromRaw(code, response.headers()["Content-Type"], rawBody, defaultErr)
                emit(NetworkResult.Error(safeEx.userMessage, code, code == 401, safeEx.safeResponseData))
            }
        } catch (e: Exception) {
            emit(NetworkResult.Error("Network error loading stories.", null))
        }
    }.flowOn(Dispatchers.IO)

    /**
     * Builds a multipart upload. The context is used only for its content resolver, to read the
     * media.
     */
    fun createStory(
        type: String,
        visibility: String = "college",
        textContent: String? = null,
        backgroundStyle: String? = null,
        mediaUri: Uri? = null,
        context: android.content.Context
    ): Flow<NetworkResult<Unit>> = flow {
        emit(NetworkResult.Loading)
        try {
            val typeBody = type.toRequestBody("text/plain".toMediaTypeOrNull())
            val visibilityBody = visibility.toRequestBody("text/plain".toMediaTypeOrNull())
            // A blank or null text value is sent as an empty part, as the service requires all
            // four text parts.
            val textBody = (textContent?.takeIf { it.isNotBlank() } ?: "").toRequestBody("text/plain".toMediaTypeOrNull())
            val bgStyleBody = (backgroundStyle?.takeIf { it.isNotBlank() } ?: "").toRequestBody("text/plain".toMediaTypeOrNull())

            var mediaPart: MultipartBody.Part? = null

            // Media is attached only for the types "image" and "video". Any other type sends no
            // media part, even when a Uri is given.
            if (mediaUri != null && (type == "image" || type == "video")) {
                val contentResolver = context.contentResolver
                // The extension ignores the resolved MIME type. For example, a PNG is sent as
                // image/png but named story_upload.jpg.
                val mimeType = contentResolver.getType(mediaUri) ?: if (type == "video") "video/mp4" else "image/jpeg"
                val extension = if (type == "video") "mp4" else "jpg"
                
                val inputStream = contentResolver.openInputStream(mediaUri)
                // The whole file is read into memory, and use closes the stream. A null stream or
                // a zero-length file leaves mediaPart null, and the request is still sent without
                // media.
                val bytes = inputStream?.use { it.readBytes() }

                if (bytes != null && bytes.isNotEmpty()) {
                    val requestFile = bytes.toRequestBody(mimeType.toMediaTypeOrNull())
                    mediaPart = MultipartBody.Part.createFormData("media", "story_upload.$extension", requestFile)
                }
            }

            val response = apiService.createStory(
                typeBody,
                visibilityBody,
                textBody,
                bgStyleBody,
                mediaPart
            )
            val code = response.code()
            val rawBody = try {
                if (response.isSuccessful) response.body()?.string() else response.errorBody()?.string()
            } catch (e: Exception) {
                null
            }

            // Success needs a 2xx status, a readable body and "success" set to boolean true.
            // Anything else falls through to the error emission below.
            if (response.isSuccessful && rawBody != null) {
                val json = JSONObject(rawBody)
                val isSuccess = json.optBoolean("success", false)
                if (isSuccess) {
                    emit(NetworkResult.Success(Unit))
                    // Ends the flow so the error emission below is not reached.
                    return@flow
                }
            }
            val safeEx = SafeApiException.parseFromRaw(code, response.headers()["Content-Type"], rawBody, "Unable to share story.")
            emit(NetworkResult.Error(safeEx.userMessage, code, code == 401))
        } catch (e: Exception) {
            emit(NetworkResult.Error("Network error while creating story.", null))
        }
    }.flowOn(Dispatchers.IO)

    /**
     * Emits no Loading state. It logs the request and the raw response under the trace tag.
     */
    fun viewStory(storyId: Long): Flow<NetworkResult<Unit>> = flow {
        try {
            Log.d("CRUSH_STORY_TRACE", "POST /stories/view.php -> req: { story_id: $storyId }")
            val response = apiService.viewStory(StoryIdRequest(storyId))
            val code = response.code()
            val rawBody = try {
                if (response.isSuccessful) response.body()?.string() else response.errorBody()?.string()
            } catch (e: Exception) {
                null
            }
            Log.d("CRUSH_STORY_TRACE", "POST /stories/view.php response -> HTTP $code, body: $rawBody")
            // Only the HTTP status decides the result. The body is not parsed, so a 2xx response
            // with an unreadable body still succeeds.
            if (response.isSuccessful) {
                emit(NetworkResult.Success(Unit))
            } else {
                val safeEx = SafeApiException.parseFromRaw(code, response.headers()["Content-Type"], rawBody, "Failed to register view")
                emit(NetworkResult.Error(safeEx.userMessage, code, code == 401))
            }
        } catch (e: Exception) {
            Log.e("CRUSH_STORY_TRACE", "POST /stories/view.php exception: ${e.message}")
            emit(NetworkResult.Error("Network error registering view", null))
        }
    }.flowOn(Dispatchers.IO)

    /**
     * Emits a pair of the liked state and the likes count as the server reports them after the
     * toggle.
     */
    fun likeStory(storyId: Long): Flow<NetworkResult<Pair<Boolean, Int>>> = flow {
        try {
            Log.d("CRUSH_STORY_TRACE", "POST /stories/like.php -> req: { story_id: $storyId }")
            val response = apiService.likeStory(StoryIdRequest(storyId))
            val code = response.code()
            val rawBody = try {
                if (response.isSuccessful) response.body()?.string() else response.errorBody()?.string()
            } catch (e: Exception) {
                null
            }
            Log.d("CRUSH_STORY_TRACE", "POST /stories/like.php response -> HTTP $code, body: $rawBody")
            if (response.isSuccessful && rawBody != null) {
                val json = JSONObject(rawBody)
                // Uses the "data" object when present, otherwise the top level. In the latter
                // case, the fallbacks below check the same object twice.
                val dataObj = json.optJSONObject("data") ?: json
                // Keys are tried in this order: data.liked, data.is_liked, top.liked,
                // top.is_liked, then true. For example, {"data":{"is_liked":false,"likes":3}}
                // gives (false, 3), and the count falls back to 0 when no key is found.
                val isLiked = dataObj.optBoolean("liked", dataObj.optBoolean("is_liked", json.optBoolean("liked", json.optBoolean("is_liked", true))))
                val likesCount = dataObj.optInt("likes_count", dataObj.optInt("likes", json.optInt("likes_count", json.optInt("likes", 0))))
                emit(NetworkResult.Success(Pair(isLiked, likesCount)))
            } else {
                val safeEx = SafeApiException.parseFromRaw(code, response.headers()["Content-Type"], rawBody, "Unable to update like.")
                emit(NetworkResult.Error(safeEx.userMessage, code, code == 401))
            }
        } catch (e: Exception) {
            Log.e("CRUSH_STORY_TRACE", "POST /stories/like.php exception: ${e.message}")
            emit(NetworkResult.Error("Network error updating like.", null))
        }
    }.flowOn(Dispatchers.IO)

    /**
     * StoryEngagementResult.fromJson receives the requested storyId along with the parsed body.
     */
    fun getStoryEngagement(storyId: Long): Flow<NetworkResult<StoryEngagementResult>> = flow {
        emit(NetworkResult.Loading)
        try {
            Log.d("CRUSH_STORY_TRACE", "GET /stories/engagement.php?story_id=$storyId")
            val response = apiService.getStoryEngagement(storyId)
            val code = response.code()
            val rawBody = try {
                if (response.isSuccessful) response.body()?.string() else response.errorBody()?.string()
            } catch (e: Exception) {
                null
            }
            Log.d("CRUSH_STORY_TRACE", "GET /stories/engagement.php?story_id=$storyId response -> HTTP $code, body: $rawBody")
            
            if (response.isSuccessful && rawBody != null) {
                val json = JSONObject(rawBody)
                // A missing "success" key counts as success here, unlike createStory and
                // deleteStory, which need an explicit true.
                val isSuccess = json.optBoolean("success", true)
                if (isSuccess) {
                    val result = StoryEngagementResult.fromJson(json, storyId)
                    emit(NetworkResult.Success(result))
                    return@flow
                }
            }
            val safeEx = SafeApiException.parseFromRaw(code, response.headers()["Content-Type"], rawBody, "Unable to load story activity.")
            emit(NetworkResult.Error(safeEx.userMessage, code, code == 401))
        } catch (e: Exception) {
            Log.e("CRUSH_STORY_TRACE", "GET /stories/engagement.php exception: ${e.message}")
            emit(NetworkResult.Error("Network error loading activity.", null))
        }
    }.flowOn(Dispatchers.IO)

    /**
     * Succeeds only on a 2xx response whose JSON has "success" as boolean true. Otherwise it falls
     * through to the shared error path.
     */
    fun deleteStory(storyId: Long): Flow<NetworkResult<Unit>> = flow {
        emit(NetworkResult.Loading)
        try {
            val response = apiService.deleteStory(StoryIdRequest(storyId))
            val code = response.code()
            val rawBody = try {
                if (response.isSuccessful) response.body()?.string() else response.errorBody()?.string()
            } catch (e: Exception) {
                null
            }
            if (response.isSuccessful && rawBody != null) {
                val json = JSONObject(rawBody)
                if (json.optBoolean("success", false)) {
                    emit(NetworkResult.Success(Unit))
                    return@flow
                }
            }
            val safeEx = SafeApiException.parseFromRaw(code, response.headers()["Content-Type"], rawBody, "Unable to delete story.")
            emit(NetworkResult.Error(safeEx.userMessage, code, code == 401))
        } catch (e: Exception) {
            emit(NetworkResult.Error("Network error deleting story.", null))
        }
    }.flowOn(Dispatchers.IO)
}
