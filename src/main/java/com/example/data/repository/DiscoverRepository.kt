/*
 * Wraps the discover, following, follow, unfollow, report and block endpoints of the API service
 * as cold flows that run on the IO dispatcher and emit NetworkResult values. Each call reads the
 * body, or the error body for non-2xx replies, as a raw string and parses it with JSONObject. A
 * missing "success" flag counts as success. Failures are usually turned into a user message by
 * SafeApiException.parseFromRaw, with a flag set when the status is 401. The discover feed fetches
 * the student list and the following list at the same time and marks the students already
 * followed, and getInstance lazily builds one shared instance.
 */
package com.example.data.repository

import android.content.Context
import com.example.core.api.CrushApiClient
import com.example.core.api.CrushApiService
import com.example.core.api.SafeApiException
import com.example.data.model.BlockUserRequest
import com.example.data.model.DiscoverFeedResult
import com.example.data.model.FollowUserRequest
import com.example.data.model.NetworkResult
import com.example.data.model.ReportUserRequest
import com.example.data.model.UnfollowUserRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import org.json.JSONObject

/**
 * Holds no state besides the service, so its flows can be collected repeatedly and concurrently;
 * each collection makes fresh requests.
 */
class DiscoverRepository(private val apiService: CrushApiService) {

    /**
     * Emits Loading first, then exactly one Success or Error; nothing is sent until a collector
     * starts, and the work runs on Dispatchers.IO because of flowOn.
     */
    fun getDiscoverStudents(limit: Int = DEFAULT_LIMIT): Flow<NetworkResult<DiscoverFeedResult>> = flow {
        emit(NetworkResult.Loading)
        try {
            // Both requests run concurrently inside coroutineScope. If the list call throws, the
            // scope cancels the following call and the exception reaches the outer catch.
            val (listResponse, followingResponse) = coroutineScope {
                val listDeferred = async { apiService.getDiscoverList(limit) }
                val followingDeferred = async { 
                    // A failing following request becomes null here so it cannot abort the feed;
                    // the students are then shown with no follow marks added.
                    try { apiService.getFollowingList() } catch (e: Exception) { null }
                }
                Pair(listDeferred.await(), followingDeferred.await())
            }
            
            val statusCode = listResponse.code()
            // The body stream is read once into a string; a read failure yields null, which sends
            // a 2xx reply down the error path.
            val rawString = if (listResponse.isSuccessful) {
                try { listResponse.body()?.string() } catch (e: Exception) { null }
            } else {
                try { listResponse.errorBody()?.string() } catch (e: Exception) { null }
            }

            if (listResponse.isSuccessful && rawString != null) {
                val json = JSONObject(rawString)
                // Both checks are needed. For {"success":0}, optBoolean ignores the number and
                // falls back to true, but optInt returns 0, so the result is false. For
                // {"success":false}, optBoolean gives false. A body that is not a JSON object
                // makes JSONObject throw, which ends in the generic network error.
                val isSuccess = json.optBoolean("success", true) && json.optInt("success", 1) != 0
                
                if (isSuccess) {
                    // Parse following ids if followingResponse is successful
                    val followingIds = mutableSetOf<Long>()
                    followingResponse?.let { fResp ->
                        try {
                            if (fResp.isSuccessful) {
                                val fRaw = fResp.body()?.string()
                                fRaw?.let {
                                    val fJson = JSONObject(it)
                                    // The first array present under "following", "users" or "data"
                                    // is used, in that order; if none is present, the set stays
                                    // empty.
                                    val arr = fJson.optJSONArray("following") 
                                        ?: fJson.optJSONArray("users")
                                        ?: fJson.optJSONArray("data")
                                    
                                    arr?.let { array ->
                                        for (i in 0 until array.length()) {
                                            val obj = array.optJSONObject(i)
                                            // Takes "id", falling back to "user_id", then 0;
                                            // entries that are not objects also give 0. For
                                            // {"user_id":42} the result is 42, and only ids above
                                            // zero are kept.
                                            val id = obj?.optLong("id", obj.optLong("user_id", 0L)) ?: 0L
                                            if (id > 0) followingIds.add(id)
                                        }
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            // The following list is optional; the feed is shown without it
                        }
                    }

                    // The merge only ever sets isFollowing to true. A student whose id is in the
                    // set, say 42, gets a copy with the flag set, while every other student is
                    // passed through with whatever flag the feed gave it.
                    val feedData = DiscoverFeedResult.fromJson(json)
                    val mergedStudents = feedData.students.map { student ->
                        if (followingIds.contains(student.id)) {
                            student.copy(isFollowing = true)
                        } else {
                            student
                        }
                    }
                    
                    emit(NetworkResult.Success(feedData.copy(students = mergedStudents)))
                } else {
                    // Here the HTTP status is 2xx but the body reports failure, so the parser
                    // receives a success code such as 200 together with the body text.
                    val safeEx = SafeApiException.parseFromRaw(statusCode, listResponse.headers()["Content-Type"], rawString, "Unable to load students.")
                    emit(NetworkResult.Error(safeEx.userMessage, statusCode, statusCode == 401))
                }
            } else {
                // Reached for non-2xx replies or an unreadable 2xx body; rawString may be null
                // here, and the fixed text is the parser's fallback message.
                val safeEx = SafeApiException.parseFromRaw(statusCode, listResponse.headers()["Content-Type"], rawString, "Unable to load students.")
                emit(NetworkResult.Error(safeEx.userMessage, statusCode, statusCode == 401))
            }
        } catch (e: Exception) {
            // Any thrown exception, from the network, the JSON parsing or the list call, ends here
            // with a null status, so callers cannot tell a 401 apart in this case.
            emit(NetworkResult.Error("Network error loading students.", null))
        }
    }.flowOn(Dispatchers.IO)

    /**
     * Unlike the feed, this emits no Loading, ignores any "success" flag, and gives a fixed error
     * message without the parser or the 401 flag. A 2xx reply with no recognised array gives an
     * empty set.
     */
    fun getFollowingIds(): Flow<NetworkResult<Set<Long>>> = flow {
        try {
            val response = apiService.getFollowingList()
            val statusCode = response.code()
            val rawString = if (response.isSuccessful) {
                try { response.body()?.string() } catch (e: Exception) { null }
            } else {
                try { response.errorBody()?.string() } catch (e: Exception) { null }
            }

            if (response.isSuccessful && rawString != null) {
                val json = JSONObject(rawString)
                val arr = json.optJSONArray("following") 
                    ?: json.optJSONArray("users")
                    ?: json.optJSONArray("data")
                
                val ids = mutableSetOf<Long>()
                arr?.let { array ->
                    for (i in 0 until array.length()) {
                        val obj = array.optJSONObject(i)
                        val id = obj?.optLong("id", obj.optLong("user_id", 0L)) ?: 0L
                        if (id > 0) ids.add(id)
                    }
                }
                emit(NetworkResult.Success(ids))
            } else {
                emit(NetworkResult.Error("Unable to load following list.", statusCode))
            }
        } catch (e: Exception) {
            emit(NetworkResult.Error("Network error loading following list.", null))
        }
    }.flowOn(Dispatchers.IO)

    /**
     * Only optBoolean decides success here, so a numeric "success" of 0 still counts as success,
     * unlike in the feed. An empty 2xx body goes to the error branch.
     */
    fun followUser(userId: Long): Flow<NetworkResult<Unit>> = flow {
        try {
            val response = apiService.followUser(FollowUserRequest(userId))
            val statusCode = response.code()
            val rawString = if (response.isSuccessful) {
                try { response.body()?.string() } catch (e: Exception) { null }
            } else {
                try { response.errorBody()?.string() } catch (e: Exception) { null }
            }

            // A 2xx reply with a missing body fails this check and is reported through the parser
            // with its 2xx status.
            if (response.isSuccessful && rawString != null) {
                val json = JSONObject(rawString)
                if (json.optBoolean("success", true)) {
                    emit(NetworkResult.Success(Unit))
                } else {
                    val safeEx = SafeApiException.parseFromRaw(statusCode, response.headers()["Content-Type"], rawString, "Unable to follow user.")
                    emit(NetworkResult.Error(safeEx.userMessage, statusCode, statusCode == 401))
                }
            } else {
                val safeEx = SafeApiException.parseFromRaw(statusCode, response.headers()["Content-Type"], rawString, "Unable to follow user.")
                emit(NetworkResult.Error(safeEx.userMessage, statusCode, statusCode == 401))
            }
        } catch (e: Exception) {
            emit(NetworkResult.Error("Network error following user.", null))
        }
    }.flowOn(Dispatchers.IO)

    /**
     * Follows the same request, parse and error steps as followUser; only the request type and the
     * messages differ.
     */
    fun unfollowUser(userId: Long): Flow<NetworkResult<Unit>> = flow {
        try {
            val response = apiService.unfollowUser(UnfollowUserRequest(userId))
            val statusCode = response.code()
            val rawString = if (response.isSuccessful) {
                try { response.body()?.string() } catch (e: Exception) { null }
            } else {
                try { response.errorBody()?.string() } catch (e: Exception) { null }
            }

            if (response.isSuccessful && rawString != null) {
                val json = JSONObject(rawString)
                if (json.optBoolean("success", true)) {
                    emit(NetworkResult.Success(Unit))
                } else {
                    val safeEx = SafeApiException.parseFromRaw(statusCode, response.headers()["Content-Type"], rawString, "Unable to unfollow user.")
                    emit(NetworkResult.Error(safeEx.userMessage, statusCode, statusCode == 401))
                }
            } else {
                val safeEx = SafeApiException.parseFromRaw(statusCode, response.headers()["Content-Type"], rawString, "Unable to unfollow user.")
                emit(NetworkResult.Error(safeEx.userMessage, statusCode, statusCode == 401))
            }
        } catch (e: Exception) {
            emit(NetworkResult.Error("Network error unfollowing user.", null))
        }
    }.flowOn(Dispatchers.IO)

    fun reportUser(userId: Long, reason: String, description: String?): Flow<NetworkResult<Unit>> = flow {
        try {
            // A null, empty or whitespace-only description is sent as null; the first field is
            // always the literal "user".
            val response = apiService.reportUser(ReportUserRequest("user", userId, reason, description?.takeIf { it.isNotBlank() }))
            val statusCode = response.code()
            val rawString = if (response.isSuccessful) {
                try { response.body()?.string() } catch (e: Exception) { null }
            } else {
                try { response.errorBody()?.string() } catch (e: Exception) { null }
            }

            if (response.isSuccessful && rawString != null) {
                val json = JSONObject(rawString)
                if (json.optBoolean("success", true)) {
                    emit(NetworkResult.Success(Unit))
                } else {
                    val safeEx = SafeApiException.parseFromRaw(statusCode, response.headers()["Content-Type"], rawString, "Unable to submit report.")
                    emit(NetworkResult.Error(safeEx.userMessage, statusCode, statusCode == 401))
                }
            } else {
                val safeEx = SafeApiException.parseFromRaw(statusCode, response.headers()["Content-Type"], rawString, "Unable to submit report.")
                emit(NetworkResult.Error(safeEx.userMessage, statusCode, statusCode == 401))
            }
        } catch (e: Exception) {
            emit(NetworkResult.Error("Network error submitting report.", null))
        }
    }.flowOn(Dispatchers.IO)

    /**
     * Follows the same pattern as followUser, building a BlockUserRequest from the id.
     */
    fun blockUser(userId: Long): Flow<NetworkResult<Unit>> = flow {
        try {
            val response = apiService.blockUser(BlockUserRequest(userId))
            val statusCode = response.code()
            val rawString = if (response.isSuccessful) {
                try { response.body()?.string() } catch (e: Exception) { null }
            } else {
                try { response.errorBody()?.string() } catch (e: Exception) { null }
            }

            if (response.isSuccessful && rawString != null) {
                val json = JSONObject(rawString)
                if (json.optBoolean("success", true)) {
                    emit(NetworkResult.Success(Unit))
                } else {
                    val safeEx = SafeApiException.parseFromRaw(statusCode, response.headers()["Content-Type"], rawString, "Unable to block user.")
                    emit(NetworkResult.Error(safeEx.userMessage, statusCode, statusCode == 401))
                }
            } else {
                val safeEx = SafeApiException.parseFromRaw(statusCode, response.headers()["Content-Type"], rawString, "Unable to block user.")
                emit(NetworkResult.Error(safeEx.userMessage, statusCode, statusCode == 401))
            }
        } catch (e: Exception) {
            emit(NetworkResult.Error("Network error blocking user.", null))
        }
    }.flowOn(Dispatchers.IO)

    companion object {
        // Used as the limit for getDiscoverList when the caller of getDiscoverStudents passes
        // none.
        private const val DEFAULT_LIMIT = 50

        // Volatile makes a write from one thread visible to threads that read INSTANCE outside the
        // lock.
        @Volatile
        private var INSTANCE: DiscoverRepository? = null

        // Only the first caller's context is used to build the service; contexts passed on later
        // calls are ignored once an instance exists.
        fun getInstance(context: Context): DiscoverRepository {
            return INSTANCE ?: synchronized(this) {
                // The second check inside the lock stops two threads that both saw null from each
                // creating a repository.
                INSTANCE ?: run {
                    val service = CrushApiClient.getService(context)
                    DiscoverRepository(service).also { INSTANCE = it }
                }
            }
        }
    }
}
