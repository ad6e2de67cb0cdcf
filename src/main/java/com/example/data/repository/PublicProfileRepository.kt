/*
 * Loads one user's public profile and sends follow, unfollow, report and block requests, each as a
 * cold Flow of NetworkResult that runs on Dispatchers.IO. The profile is found by scanning the
 * discover list for the requested id. Follow and match state from the following and matches lists,
 * fetched at the same time, is then merged into it. The four action methods share one pattern:
 * read the body or error body as a string, and report success when the HTTP call succeeds and the
 * JSON "success" flag is not false. Otherwise the error goes through
 * SafeApiException.parseFromRaw, with 401 flagged as unauthorized.
 */
package com.example.data.repository

import android.content.Context
import com.example.core.api.CrushApiClient
import com.example.core.api.CrushApiService
import com.example.core.api.SafeApiException
import com.example.data.model.BlockUserRequest
import com.example.data.model.FollowUserRequest
import com.example.data.model.NetworkResult
import com.example.data.model.PublicUserProfile
import com.example.data.model.ReportUserRequest
import com.example.data.model.UnfollowUserRequest
import com.example.data.model.parseCleanString
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import org.json.JSONObject

/**
 * The only state is apiService, and every method builds a new cold flow. Nothing is sent until the
 * flow is collected, and collecting the same flow again repeats the requests.
 */
class PublicProfileRepository(private val apiService: CrushApiService) {

    companion object {
        /**
         * Volatile makes the write in getInstance visible to other threads. The read outside the
         * lock then skips locking once the instance exists, and the read inside the lock stops two
         * racing threads from each creating one.
         */
        @Volatile
        private var INSTANCE: PublicProfileRepository? = null

        /**
         * The context is used only on the first successful call. Later calls return the existing
         * instance whatever context they pass.
         */
        fun getInstance(context: Context): PublicProfileRepository = INSTANCE ?: synchronized(this) {
            INSTANCE ?: PublicProfileRepository(CrushApiClient.getService(context)).also { INSTANCE = it }
        }
    }

    fun getPublicProfile(userId: Long): Flow<NetworkResult<PublicUserProfile>> = flow {
        // Only this method emits Loading before its result. The action flows emit a single Success
        // or Error.
        emit(NetworkResult.Loading)
        try {
            // We launch parallel discover list, following list and matches list fetches
            val (response, followingResponse, matchesResponse) = coroutineScope {
                // Failures here are not caught locally, so they escape coroutineScope, cancel the
                // other two fetches and reach the outer catch. Failures in the following or
                // matches fetch become null, and the profile still loads without that state. The
                // user must be among the first 100 entries returned, or the result is "Student
                // profile not found."
                val discoverJob = async { apiService.getDiscoverList(limit = 100) }
                val followingJob = async { 
                    try { apiService.getFollowingList() } catch (e: Exception) { null }
                }
                val matchesJob = async {
                    try { apiService.getMatchesList() } catch (e: Exception) { null }
                }
                Triple(discoverJob.await(), followingJob.await(), matchesJob.await())
            }

            val httpCode = response.code()
            // If reading the body throws, rawBody is null, and the check below reports an error
            // even on a 2xx response.
            val rawBody = try {
                (if (response.isSuccessful) response.body() else response.errorBody())?.string()
            } catch (e: Exception) { null }

            if (!response.isSuccessful || rawBody == null) {
                val parsed = SafeApiException.parseFromRaw(httpCode, response.headers()["Content-Type"], rawBody, "Profile not available.")
                emit(NetworkResult.Error(parsed.userMessage, httpCode, isUnauthorized = httpCode == 401))
                return@flow
            }

            // A body that is not a JSON object throws here and ends in the outer catch as the
            // generic network error.
            val json = JSONObject(rawBody)
            // optBoolean returns the default unless the value is a boolean or a "true"/"false"
            // string. For "success": 0 the default is optInt == 1, which is false. For "success":
            // true it is true. If the key is missing, optInt falls back to 1, so the response
            // counts as a success.
            val isSuccess = json.optBoolean("success", json.optInt("success", 1) == 1)
            if (!isSuccess) {
                val parsed = SafeApiException.parseFromRaw(httpCode, response.headers()["Content-Type"], rawBody, "Profile not available.")
                emit(NetworkResult.Error(parsed.userMessage, httpCode, isUnauthorized = httpCode == 401))
                return@flow
            }

            // Find student in users/students/data list
            val usersArray = json.optJSONArray("users") 
                ?: json.optJSONArray("students") 
                ?: json.optJSONArray("data")
            
            // The first array present among users, students and data is used, even if it is empty.
            // Later keys are not tried once one is found.
            var foundUserJson: JSONObject? = null
            if (usersArray != null) {
                for (i in 0 until usersArray.length()) {
                    val obj = usersArray.optJSONObject(i)
                    // "id" wins, and "user_id" is read only when "id" is absent or not numeric.
                    // Entries that are not objects, or that have neither key, read as 0.
                    val uid = obj?.optLong("id", obj?.optLong("user_id", 0L) ?: 0L) ?: 0L
                    if (uid == userId) {
                        foundUserJson = obj
                        break
                    }
                }
            }
            // No isUnauthorized flag is set here because the response itself succeeded.
            if (foundUserJson == null) {
                emit(NetworkResult.Error("Student profile not found.", httpCode))
                return@flow
            }

            // Parse following list to check if current user is following them
            var isFollowingFlag = false
            // Any failure while parsing the following list is swallowed, so isFollowingFlag stays
            // false and the profile still loads.
            try {
                if (followingResponse != null && followingResponse.isSuccessful) {
                    // Only a successful response is read. An error response leaves the flag
                    // unchanged.
                    val fRaw = followingResponse.body()?.string()
                    if (fRaw != null) {
                        val fJson = JSONObject(fRaw)
                        val fArray = fJson.optJSONArray("following") 
                            ?: fJson.optJSONArray("users") 
                            ?: fJson.optJSONArray("data")
                        if (fArray != null) {
                            for (i in 0 until fArray.length()) {
                                val obj = fArray.optJSONObject(i)
                                val fid = obj?.optLong("id", obj?.optLong("user_id", 0L) ?: 0L) ?: 0L
                                if (fid == userId) {
                                    isFollowingFlag = true
                                    break
                                }
                            }
                        }
                    }
                }
            } catch (e: Exception) {}

            // Cross-reference matches list for active match details and relationship state
            var isMatchedInList = false
            var matchIdInList: Long? = null
            var matchedAtInList: String? = null
            // As with the following list, failures here keep the defaults: not matched, with no
            // match id or date.
            try {
                if (matchesResponse != null && matchesResponse.isSuccessful) {
                    val mRaw = matchesResponse.body()?.string()
                    if (!mRaw.isNullOrBlank()) {
                        val mJson = JSONObject(mRaw)
                        val mArray = mJson.optJSONArray("matches") ?: mJson.optJSONArray("data")
                        if (mArray != null) {
                            for (i in 0 until mArray.length()) {
                                val obj = mArray.optJSONObject(i) ?: continue
                                // "match_id" is preferred over "id". If both are missing the value
                                // is 0, which is turned into null below.
                                val mId = obj.optLong("match_id", obj.optLong("id", 0L))
                                // A blank or JSON null matched_at falls back to created_at. If both
                                // are, the value is null, so the profile's own matchedAt is kept.
                                val mAt = parseCleanString(obj.opt("matched_at")) ?: parseCleanString(obj.opt("created_at"))
                                val uObj = obj.optJSONObject("user")
                                // A nested "user" object decides the id through its "id" and then
                                // its "user_id". If that object exists but has neither key, the
                                // result is 0 and the top-level keys are not consulted. Only when
                                // there is no nested object are top-level "user_id" and then
                                // "matched_user_id" read.
                                val mUid = uObj?.optLong("id", uObj?.optLong("user_id", 0L) ?: 0L) 
                                    ?: obj.optLong("user_id", obj.optLong("matched_user_id", 0L))
                                
                                if (mUid == userId) {
                                    isMatchedInList = true
                                    // A 0 id becomes null, so the merge below keeps the profile's
                                    // own matchId.
                                    matchIdInList = if (mId > 0L) mId else null
                                    matchedAtInList = mAt
                                    break
                                }
                            }
                        }
                    }
                }
            } catch (e: Exception) {}

            val parsedProfile = PublicUserProfile.fromJson(foundUserJson)
            // A null result from fromJson is reported as an error with the discover call's HTTP
            // code.
            if (parsedProfile == null) {
                emit(NetworkResult.Error("Profile not available.", httpCode))
                return@flow
            }

            // Merge follow and match state from the lists into the parsed profile
            val finalIsMatched = parsedProfile.isMatched || isMatchedInList
            val finalCrushStatus = if (finalIsMatched) "matched" else parsedProfile.crushStatus
            val finalMatchId = matchIdInList ?: parsedProfile.matchId
            val finalMatchedAt = matchedAtInList ?: parsedProfile.matchedAt
            val finalIsFollowing = isFollowingFlag || parsedProfile.isFollowing

            // copy changes only these five fields and keeps every other profile field as parsed.
            val merged = parsedProfile.copy(
                isFollowing = finalIsFollowing,
                isMatched = finalIsMatched,
                crushStatus = finalCrushStatus,
                matchId = finalMatchId,
                matchedAt = finalMatchedAt
            )

            emit(NetworkResult.Success(merged))
        } catch (e: Exception) {
            // This catch also covers malformed JSON and a failed discover fetch, so the error
            // carries no HTTP code.
            emit(NetworkResult.Error("Network error loading profile.", null))
        }
    }.flowOn(Dispatchers.IO)

    fun followUser(userId: Long): Flow<NetworkResult<Unit>> = flow {
        try {
            val res = apiService.followUser(FollowUserRequest(user_id = userId))
            val code = res.code()
            val raw = try { (if (res.isSuccessful) res.body() else res.errorBody())?.string() } catch (e: Exception) { null }
            // Since "success" defaults to true, a JSON object body without the key counts as
            // success. A 200 body of {"success": false} goes to parseFromRaw with code 200. A 2xx
            // body that is not a JSON object throws, and the user sees the network error message
            // instead.
            if (res.isSuccessful && raw != null && JSONObject(raw).optBoolean("success", true)) {
                emit(NetworkResult.Success(Unit))
            } else {
                val parsed = SafeApiException.parseFromRaw(code, res.headers()["Content-Type"], raw, "Unable to follow user.")
                emit(NetworkResult.Error(parsed.userMessage, code, isUnauthorized = code == 401))
            }
        } catch (e: Exception) {
            emit(NetworkResult.Error("Network error following user.", null))
        }
    }.flowOn(Dispatchers.IO)

    /**
     * Same success and error rules as followUser, applied to the unfollow request.
     */
    fun unfollowUser(userId: Long): Flow<NetworkResult<Unit>> = flow {
        try {
            val res = apiService.unfollowUser(UnfollowUserRequest(user_id = userId))
            val code = res.code()
            val raw = try { (if (res.isSuccessful) res.body() else res.errorBody())?.string() } catch (e: Exception) { null }
            if (res.isSuccessful && raw != null && JSONObject(raw).optBoolean("success", true)) {
                emit(NetworkResult.Success(Unit))
            } else {
                val parsed = SafeApiException.parseFromRaw(code, res.headers()["Content-Type"], raw, "Unable to unfollow user.")
                emit(NetworkResult.Error(parsed.userMessage, code, isUnauthorized = code == 401))
            }
        } catch (e: Exception) {
            emit(NetworkResult.Error("Network error unfollowing user.", null))
        }
    }.flowOn(Dispatchers.IO)

    fun reportUser(userId: Long, reason: String, description: String?): Flow<NetworkResult<Unit>> = flow {
        try {
            // The target type is the literal "user". A blank or null description is sent as null.
            val res = apiService.reportUser(ReportUserRequest("user", userId, reason, description?.takeIf { it.isNotBlank() }))
            val code = res.code()
            val raw = try { (if (res.isSuccessful) res.body() else res.errorBody())?.string() } catch (e: Exception) { null }
            if (res.isSuccessful && raw != null && JSONObject(raw).optBoolean("success", true)) {
                emit(NetworkResult.Success(Unit))
            } else {
                val parsed = SafeApiException.parseFromRaw(code, res.headers()["Content-Type"], raw, "Unable to submit report.")
                emit(NetworkResult.Error(parsed.userMessage, code, isUnauthorized = code == 401))
            }
        } catch (e: Exception) {
            emit(NetworkResult.Error("Network error submitting report.", null))
        }
    }.flowOn(Dispatchers.IO)

    /**
     * Same success and error rules as followUser, applied to the block request.
     */
    fun blockUser(userId: Long): Flow<NetworkResult<Unit>> = flow {
        try {
            val res = apiService.blockUser(BlockUserRequest(user_id = userId))
            val code = res.code()
            val raw = try { (if (res.isSuccessful) res.body() else res.errorBody())?.string() } catch (e: Exception) { null }
            if (res.isSuccessful && raw != null && JSONObject(raw).optBoolean("success", true)) {
                emit(NetworkResult.Success(Unit))
            } else {
                val parsed = SafeApiException.parseFromRaw(code, res.headers()["Content-Type"], raw, "Unable to block user.")
                emit(NetworkResult.Error(parsed.userMessage, code, isUnauthorized = code == 401))
            }
        } catch (e: Exception) {
            emit(NetworkResult.Error("Network error blocking user.", null))
        }
    }.flowOn(Dispatchers.IO)
}
