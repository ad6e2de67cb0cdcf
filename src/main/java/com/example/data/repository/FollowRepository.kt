/*
 * Loads a user's follower or following list and sends follow or unfollow requests through the
 * injected API service. Each public method returns a cold Flow that emits Loading and then exactly
 * one Success or Error, with the work run on the IO dispatcher. Every call reads the raw body, or
 * the error body when the response failed, as a string. List bodies are parsed leniently by
 * parseFollowUsers, while follow actions only check a "success" flag. HTTP failures go through
 * SafeApiException.parseFromRaw and keep their status code; thrown exceptions go through
 * fromThrowable and carry none.
 */
package com.example.data.repository

import android.content.Context

import com.example.core.api.CrushApiClient
import com.example.core.api.CrushApiService
import com.example.core.api.SafeApiException
import com.example.data.model.FollowListMode
import com.example.data.model.FollowUserItem
import com.example.data.model.FollowUserRequest
import com.example.data.model.NetworkResult
import com.example.data.model.UnfollowUserRequest

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

import org.json.JSONArray
import org.json.JSONObject

/**
 * Data Repository for Follow System Feats.
 */
class FollowRepository(private val apiService: CrushApiService) {

    companion object {
        fun create(context: Context): FollowRepository {
            // Builds the repository around the service that CrushApiClient returns for the given
            // context.
            return FollowRepository(CrushApiClient.getApiService(context))
        }
    }

    /**
     * Loads follow lists (followers / following) of student's profile dynamically.
     * @param mode FollowListMode.FOLLOWERS or FollowListMode.FOLLOWING
     * @param userId Target user ID; null or a non-positive value is sent as null
     */
    fun getFollowList(mode: FollowListMode, userId: Long? = null): Flow<NetworkResult<List<FollowUserItem>>> = flow {
        emit(NetworkResult.Loading)
        try {
            // For example, a userId of 0 or -5 is sent as null, exactly as if no id had been
            // passed.
            val validUserId = if (userId != null && userId > 0L) userId else null
            val response = when (mode) {
                FollowListMode.FOLLOWERS -> apiService.getFollowersList(userId = validUserId)
                FollowListMode.FOLLOWING -> apiService.getFollowingList(userId = validUserId)
            }
            val status = response.code()
            // Reading the body consumes it, so it is read only once. A failure while reading
            // becomes null, which sends the call to the error branch with its real status instead
            // of to the outer catch.
            val rawBodyStr = try { 
                if (response.isSuccessful) response.body()?.string() else response.errorBody()?.string() 
            } catch (e: Exception) { null }
            
            // A successful response with no readable body is reported as an Error that uses the
            // mode-specific fallback message.
            if (response.isSuccessful && rawBodyStr != null) {
                val list = parseFollowUsers(rawBodyStr, mode)
                emit(NetworkResult.Success(list))
            } else {
                val safePayload = SafeApiException.parseFromRaw(
                    statusCode = status,
                    contentType = response.headers()["Content-Type"],
                    rawBody = rawBodyStr,
                    fallbackMessage = if (mode == FollowListMode.FOLLOWERS) "Unable to load followers." else "Unable to load following."
                )
                // Only status 401 sets isUnauthorized; any other failing status is a plain error.
                emit(NetworkResult.Error(userMessage = safePayload.userMessage, statusCode = status, isUnauthorized = status == 401))
            }
        } catch (e: Exception) {
            val safeException = SafeApiException.fromThrowable(e)
            // No response exists here, so the Error carries no status code.
            emit(NetworkResult.Error(userMessage = safeException.userMessage))
        }
    }.flowOn(Dispatchers.IO)

    /**
     * Follow target user.
     */
    fun followUser(targetUserId: Long): Flow<NetworkResult<Boolean>> = flow {
        emit(NetworkResult.Loading)
        try {
            val response = apiService.followUser(FollowUserRequest(user_id = targetUserId))
            val status = response.code()
            val rawBodyStr = try { 
                if (response.isSuccessful) response.body()?.string() else response.errorBody()?.string() 
            } catch (e: Exception) { null }

            var successFlag = false
            if (response.isSuccessful && rawBodyStr != null) {
                val jsonObj = JSONObject(rawBodyStr)
                // A boolean "success" wins. Without one, a numeric value must equal 1, and a
                // missing key counts as success. So {} gives true, {"success":0} gives false and
                // {"success":true} gives true. A body that is not a JSON object makes JSONObject
                // throw, and the outer catch then emits an Error with no status.
                successFlag = jsonObj.optBoolean("success", jsonObj.optInt("success", 1) == 1)
            }
            
            if (successFlag) {
                emit(NetworkResult.Success(true))
            } else {
                val safePayload = SafeApiException.parseFromRaw(
                    statusCode = status,
                    contentType = response.headers()["Content-Type"],
                    rawBody = rawBodyStr,
                    fallbackMessage = "Failed to follow user."
                )
                emit(NetworkResult.Error(userMessage = safePayload.userMessage, statusCode = status, isUnauthorized = status == 401))
            }
        } catch (e: Exception) {
            val safeException = SafeApiException.fromThrowable(e)
            emit(NetworkResult.Error(userMessage = safeException.userMessage))
        }
    }.flowOn(Dispatchers.IO)

    /**
     * Unfollow target user.
     */
    fun unfollowUser(targetUserId: Long): Flow<NetworkResult<Boolean>> = flow {
        emit(NetworkResult.Loading)
        try {
            val response = apiService.unfollowUser(UnfollowUserRequest(user_id = targetUserId))
            val status = response.code()
            val rawBodyStr = try { 
                if (response.isSuccessful) response.body()?.string() else response.errorBody()?.string() 
            } catch (e: Exception) { null }

            var successFlag = false
            if (response.isSuccessful && rawBodyStr != null) {
                val jsonObj = JSONObject(rawBodyStr)
                // Same success rule as in followUser: a missing "success" key counts as success.
                successFlag = jsonObj.optBoolean("success", jsonObj.optInt("success", 1) == 1)
            }
            
            if (successFlag) {
                emit(NetworkResult.Success(true))
            } else {
                val safePayload = SafeApiException.parseFromRaw(
                    statusCode = status,
                    contentType = response.headers()["Content-Type"],
                    rawBody = rawBodyStr,
                    fallbackMessage = "Failed to unfollow user."
                )
                emit(NetworkResult.Error(userMessage = safePayload.userMessage, statusCode = status, isUnauthorized = status == 401))
            }
        } catch (e: Exception) {
            val safeException = SafeApiException.fromThrowable(e)
            emit(NetworkResult.Error(userMessage = safeException.userMessage))
        }
    }.flowOn(Dispatchers.IO)

    /**
     * Accepts either a top-level JSON array or an object that wraps one. It returns one item for
     * each element that is an object and has a positive id. A top-level value that is neither an
     * array nor an object ends up in the catch below and gives an empty list.
     */
    private fun parseFollowUsers(rawJson: String, mode: FollowListMode): List<FollowUserItem> {
        val list = mutableListOf<FollowUserItem>()
        try {
            val trimmed = rawJson.trim()
            val array: JSONArray? = if (trimmed.startsWith("[")) {
                JSONArray(trimmed)
            } else {
                val obj = JSONObject(trimmed)
                // Look up keys dynamically
                val keys = if (mode == FollowListMode.FOLLOWERS) {
                    // The keys are tried in order and the first array-valued one wins. So
                    // {"users":[…],"data":[…]} reads "users". If no key holds an array, the result
                    // is null and the list stays empty.
                    listOf("followers", "users", "data", "items")
                } else {
                    listOf("following", "users", "data", "items")
                }
                var result: JSONArray? = null
                for (key in keys) {
                    result = obj.optJSONArray(key)
                    if (result != null) break
                }
                result
            }

            if (array != null) {
                for (i in 0 until array.length()) {
                    // Elements that are not JSON objects, such as numbers or strings, are skipped
                    // without failing the whole list.
                    val item = array.optJSONObject(i) ?: continue
                    
                    // Resolve parameters
                    val userId = item.optLong("id", item.optLong("user_id", item.optLong("follower_id", item.optLong("following_id", 0L))))
                    // The id comes from the first present key among id, user_id, follower_id and
                    // following_id. Entries whose resolved id is 0 or negative are dropped.
                    if (userId <= 0L) continue

                    // A key that is present wins even when its value is empty.
                    // {"name":"","full_name":"Ann"} gives "", and the display-name fallback below
                    // then handles that case.
                    val fullName = item.optString("name", item.optString("full_name", item.optString("display_name", "")))
                    val username = item.optString("username", "")
                    // Blank photo, college and course values become null, so callers only ever see
                    // null or a non-blank string.
                    val profilePhoto = item.optString("profile_photo", item.optString("avatar", item.optString("photo", ""))).takeIf { it.isNotBlank() }
                    val college = item.optString("college", item.optString("college_name", "")).takeIf { it.isNotBlank() }
                    val course = item.optString("course", item.optString("major", "")).takeIf { it.isNotBlank() }
                    // A present but non-numeric academic_year becomes 0 through optInt, not null.
                    val academicYear = if (item.has("academic_year")) item.optInt("academic_year") else null
                    
                    // A numeric 1, or listing following, makes the default true; a boolean is_following value wins.
                    val defaultIsFollowing = item.optInt("is_following", 0) == 1 || mode == FollowListMode.FOLLOWING
                    // With no is_following key, the result is false when listing followers and
                    // true when listing following.
                    val isFollowing = item.optBoolean("is_following", defaultIsFollowing)
                    val isCollegeVerified = item.optBoolean("is_college_verified", item.optBoolean("is_verified", false))

                    // For example, no name and username "sam" shows "sam"; with both blank, the
                    // fixed "CRUSH Student" label is used.
                    val safeDisplayName = if (fullName.isNotBlank()) fullName else if (username.isNotBlank()) username else "CRUSH Student"

                    list.add(
                        FollowUserItem(
                            id = userId,
                            name = safeDisplayName,
                            username = username,
                            profilePhoto = profilePhoto,
                            college = college,
                            course = course,
                            academicYear = academicYear,
                            isFollowing = isFollowing,
                            isCollegeVerified = isCollegeVerified
                        )
                    )
                }
            }
        } catch (e: Exception) {
            // Malformed JSON keeps the items parsed so far
        }
        // On malformed JSON this returns the items added so far, possibly none, and the caller
        // still emits them as Success.
        return list
    }
}
