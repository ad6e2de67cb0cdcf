/*
 * Wraps the account-settings endpoints in cold Flows of NetworkResult. Most calls emit Loading,
 * then exactly one Success or Error built from the HTTP response. The shared pattern reads the
 * body text once and treats a missing "success" flag as true. Non-2xx or blank replies go through
 * SafeApiException.parseFromRaw with a per-call fallback message, and isUnauthorized is set only
 * for 401. All work runs on Dispatchers.IO through flowOn, and the only state kept between calls
 * is in token storage, which getCurrentUser writes the user id to and deleteAccount clears;
 * unsavePost skips Loading and body parsing.
 */
package com.example.data.repository

import android.content.Context
import android.util.Log

import com.example.core.api.CrushApiClient
import com.example.core.api.CrushApiService
import com.example.core.api.SafeApiException
import com.example.core.security.SecureTokenStorage
import com.example.data.model.BlockedUserItem
import com.example.data.model.ChangePasswordRequest
import com.example.data.model.DeleteAccountRequest
import com.example.data.model.NetworkResult
import com.example.data.model.PostIdRequest
import com.example.data.model.PostItem
import com.example.data.model.ToggleDiscoverableRequest
import com.example.data.model.UnblockUserRequest
import com.example.data.model.User

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no mutable state of its own: anything that outlives a call is kept in tokenStorage or on
 * the server, and the app normally reaches one shared instance through getInstance.
 */
class SettingsRepository(
    private val apiService: CrushApiService,
    private val tokenStorage: SecureTokenStorage
) {

    companion object {
        /**
         * Volatile makes the write of instance visible across threads, so the unlocked first read
         * in getInstance sees a fully constructed repository.
         */
        @Volatile
        private var instance: SettingsRepository? = null

        /**
         * Double-checked locking: an existing instance is returned without taking the lock, and
         * the second null check inside synchronized stops two threads that both saw null from
         * building two repositories.
         */
        fun getInstance(context: Context): SettingsRepository {
            return instance ?: synchronized(this) {
                instance ?: run {
                    // Only the application context is passed on, so the long-lived shared instance
                    // does not keep the caller's Context, such as an Activity, reachable.
                    val service = CrushApiClient.getService(context.applicationContext)
                    val tokenStorage = SecureTokenStorage.getInstance(context.applicationContext)
                    SettingsRepository(service, tokenStorage).also { instance = it }
                }
            }
        }
    }

    /**
     * Fetches the signed-in user's profile; a successful parse also stores the user's id in token
     * storage as a side effect.
     */
    fun getCurrentUser(): Flow<NetworkResult<User>> = flow {
        // Emitted before the request so collectors can show progress; it is always the first value
        // of this flow.
        emit(NetworkResult.Loading)
        try {
            val response = apiService.getMe()
            val code = response.code()
            // A response body can be consumed only once, so its text is kept here for parsing and
            // for error reporting. A failure while reading yields null instead of aborting, which
            // sends the call to the error branch with the status code kept.
            val bodyString = try {
                if (response.isSuccessful) response.body()?.string()
                else response.errorBody()?.string()
            } catch (_: Exception) {
                null
            }

            // A 2xx reply with an empty or blank body is treated as failure and handed to
            // parseFromRaw with the 2xx code. A 2xx body that is not a JSON object makes
            // JSONObject throw, which ends in the generic network error of the outer catch.
            if (response.isSuccessful && !bodyString.isNullOrBlank()) {
                val json = JSONObject(bodyString)
                // A missing "success" key counts as success, so a bare profile object is accepted;
                // only an explicit false takes the error path.
                val success = json.optBoolean("success", true)
                if (success) {
                    // Looks for the user object in order: top-level "user", then "data.user", then
                    // "data", then the whole body. Example:
                    // {"success":true,"data":{"user":{"id":7}}} has no top-level "user", so the
                    // second lookup matches.
                    val userJson = json.optJSONObject("user")
                        ?: json.optJSONObject("data")?.optJSONObject("user")
                        ?: json.optJSONObject("data")
                        ?: json
                    val user = User.fromJson(userJson)
                    // Only a non-null id is saved, so a profile without one leaves any stored id
                    // unchanged.
                    user.id?.let { tokenStorage.saveUserId(it) }
                    emit(NetworkResult.Success(user))
                } else {
                    val msg = json.optString("message", "Unable to load settings profile.")
                    emit(NetworkResult.Error(msg, code))
                }
            } else {
                val safeError = SafeApiException.parseFromRaw(
                    statusCode = code,
                    contentType = response.headers()["Content-Type"],
                    rawBody = bodyString,
                    fallbackMessage = if (code == 401) "Session expired." else "Unable to load account settings."
                )
                // isUnauthorized is set only for HTTP 401, which lets callers tell an expired session
                // apart from other failures.
                emit(NetworkResult.Error(safeError.userMessage, code, isUnauthorized = code == 401))
            }
        } catch (e: Exception) {
            // Any exception from the call, the JSON parse or User.fromJson lands here with a null
            // code and without isUnauthorized set.
            emit(NetworkResult.Error("Network error while connecting to CRUSH server.", null))
        }
    }.flowOn(Dispatchers.IO)

    /**
     * Sends the requested visibility and reports the value the server confirms, when the reply
     * includes one, rather than the value asked for.
     */
    fun toggleDiscoverability(isDiscoverable: Boolean): Flow<NetworkResult<Boolean>> = flow {
        emit(NetworkResult.Loading)
        try {
            val response = apiService.toggleDiscoverability(
                ToggleDiscoverableRequest(is_discoverable = isDiscoverable)
            )
            val code = response.code()
            val bodyString = try {
                if (response.isSuccessful) response.body()?.string()
                else response.errorBody()?.string()
            } catch (_: Exception) {
                null
            }

            if (response.isSuccessful && !bodyString.isNullOrBlank()) {
                val json = JSONObject(bodyString)
                if (json.optBoolean("success", true)) {
                    // Extract specific update if returned, else keep active intent
                    val liveFlag = json.optJSONObject("user")?.optBoolean("is_discoverable", isDiscoverable) ?: isDiscoverable
                    emit(NetworkResult.Success(liveFlag))
                } else {
                    val msg = json.optString("message", "Failed to update privacy settings.")
                    emit(NetworkResult.Error(msg, code))
                }
            } else {
                val safeError = SafeApiException.parseFromRaw(
                    statusCode = code,
                    contentType = response.headers()["Content-Type"],
                    rawBody = bodyString,
                    fallbackMessage = if (code == 401) "Session expired." else "Unable to update discoverability settings."
                )
                emit(NetworkResult.Error(safeError.userMessage, code, isUnauthorized = code == 401))
            }
        } catch (e: Exception) {
            emit(NetworkResult.Error("Network error updating visibility preferences.", null))
        }
    }.flowOn(Dispatchers.IO)

    /**
     * Loads the accounts the user has blocked. The list is taken from whichever of "users",
     * "blocked_users" or "data" holds an array first.
     */
    fun getBlockedUsers(): Flow<NetworkResult<List<BlockedUserItem>>> = flow {
        emit(NetworkResult.Loading)
        try {
            val response = apiService.getBlockedUsers()
            val code = response.code()
            val bodyString = try {
                if (response.isSuccessful) response.body()?.string()
                else response.errorBody()?.string()
            } catch (_: Exception) {
                null
            }

            if (response.isSuccessful && !bodyString.isNullOrBlank()) {
                val json = JSONObject(bodyString)
                if (json.optBoolean("success", true)) {
                    // With no matching array an empty list is parsed, so a successful reply
                    // without any list emits Success with zero items rather than an error.
                    val usersArr = json.optJSONArray("users")
                        ?: json.optJSONArray("blocked_users")
                        ?: json.optJSONArray("data")
                        ?: JSONArray()
                    emit(NetworkResult.Success(BlockedUserItem.fromJsonArray(usersArr)))
                } else {
                    val safeError = SafeApiException.parseFromRaw(
                        statusCode = code,
                        contentType = response.headers()["Content-Type"],
                        rawBody = bodyString,
                        fallbackMessage = "Unable to load blocked accounts."
                    )
                    // This branch is reached only on a 2xx status, so isUnauthorized is always false
                    // here and the code passed on is the 2xx value.
                    emit(NetworkResult.Error(safeError.userMessage, code, isUnauthorized = code == 401))
                }
            } else {
                val safeError = SafeApiException.parseFromRaw(
                    statusCode = code,
                    contentType = response.headers()["Content-Type"],
                    rawBody = bodyString,
                    fallbackMessage = "Unable to load blocked accounts."
                )
                emit(NetworkResult.Error(safeError.userMessage, code, isUnauthorized = code == 401))
            }
        } catch (e: Exception) {
            emit(NetworkResult.Error("Network error while loading blocked accounts.", null))
        }
    }.flowOn(Dispatchers.IO)

    /**
     * Unblocks one account by id; success carries no data about the remaining blocked list.
     */
    fun unblockUser(userId: Long): Flow<NetworkResult<Unit>> = flow {
        emit(NetworkResult.Loading)
        try {
            // The id travels inside a request body object rather than in the URL.
            val response = apiService.unblockUser(UnblockUserRequest(userId))
            val code = response.code()
            val bodyString = try {
                if (response.isSuccessful) response.body()?.string()
                else response.errorBody()?.string()
            } catch (_: Exception) {
                null
            }

            if (response.isSuccessful && !bodyString.isNullOrBlank()) {
                val json = JSONObject(bodyString)
                if (json.optBoolean("success", true)) {
                    emit(NetworkResult.Success(Unit))
                } else {
                    val safeError = SafeApiException.parseFromRaw(
                        statusCode = code,
                        contentType = response.headers()["Content-Type"],
                        rawBody = bodyString,
                        fallbackMessage = "Unable to unblock user."
                    )
                    emit(NetworkResult.Error(safeError.userMessage, code, isUnauthorized = code == 401))
                }
            } else {
                val safeError = SafeApiException.parseFromRaw(
                    statusCode = code,
                    contentType = response.headers()["Content-Type"],
                    rawBody = bodyString,
                    fallbackMessage = "Unable to unblock user."
                )
                emit(NetworkResult.Error(safeError.userMessage, code, isUnauthorized = code == 401))
            }
        } catch (e: Exception) {
            emit(NetworkResult.Error("Network error while unblocking user.", null))
        }
    }.flowOn(Dispatchers.IO)

    /**
     * CRUSH change-password implementation.
     * Posts to auth/change-password.php.
     */
    fun changePassword(
        currentPassword: String,
        newPassword: String,
        confirmPassword: String = newPassword
    ): Flow<NetworkResult<String>> = flow {
        // The request repeats the current password under current_password and old_password, and
        // the confirmation under four key names, each carrying the same value. confirmPassword
        // defaults to newPassword when the caller has no separate confirmation field.
        emit(NetworkResult.Loading)
        try {
            val response = apiService.changePassword(
                ChangePasswordRequest(
                    current_password = currentPassword,
                    old_password = currentPassword,
                    new_password = newPassword,
                    confirmPassword = confirmPassword,
                    confirm_new_password = confirmPassword,
                    password_confirmation = confirmPassword,
                    confirm_password = confirmPassword
                )
            )

            // The status is read before the body so it is available to the log line and to every
            // branch, including one where reading the body failed.
            val code = response.code()
            val bodyString = try {
                if (response.isSuccessful) response.body()?.string() else response.errorBody()?.string()
            } catch (_: Exception) {
                null
            }

            Log.d(
                "CrushSettings",
                "POST auth/change-password.php -> HTTP $code, body: $bodyString"
            )

            if (response.isSuccessful && !bodyString.isNullOrBlank()) {
                val json = JSONObject(bodyString)
                if (json.optBoolean("success", true)) {
                    // The server's "message" text is handed to the caller on success, with a
                    // default when the key is absent.
                    emit(NetworkResult.Success(json.optString("message", "Password changed successfully.")))
                } else {
                    val safeError = SafeApiException.parseFromRaw(
                        statusCode = code,
                        contentType = response.headers()["Content-Type"],
                        rawBody = bodyString,
                        fallbackMessage = "Unable to change password. Please verify current password."
                    )
                    emit(NetworkResult.Error(safeError.userMessage, code, isUnauthorized = code == 401))
                }
            } else {
                val safeError = SafeApiException.parseFromRaw(
                    statusCode = code,
                    contentType = response.headers()["Content-Type"],
                    rawBody = bodyString,
                    fallbackMessage = when (code) {
                        400 -> "Invalid current password or new password format."
                        401 -> "Session expired. Please sign in again."
                        else -> "Unable to change password."
                    }
                )
                emit(NetworkResult.Error(safeError.userMessage, code, isUnauthorized = code == 401))
            }
        } catch (e: Exception) {
            // Unlike the other calls, the exception is logged with its stack trace before the
            // generic error is emitted.
            Log.e("CrushSettings", "changePassword failed", e)
            emit(NetworkResult.Error("Network error while changing password.", null))
        }
    }.flowOn(Dispatchers.IO)

    /**
     * CRUSH delete-account implementation.
     * Sends the password together with the confirmation word DELETE.
     */
    fun deleteAccount(password: String): Flow<NetworkResult<String>> = flow {
        // Unlike the other calls, the body here is parsed leniently, so a non-JSON reply never
        // throws into the catch and is judged by its HTTP status instead.
        emit(NetworkResult.Loading)
        try {
            val response = apiService.deleteAccount(
                DeleteAccountRequest(
                    password = password,
                    confirmation = "DELETE"
                )
            )
            val code = response.code()
            val bodyString = try {
                if (response.isSuccessful) response.body()?.string() else response.errorBody()?.string()
            } catch (_: Exception) {
                null
            }

            // A blank or unparsable body gives json = null, and the flags below then fall back to
            // the HTTP outcome.
            val json = if (!bodyString.isNullOrBlank()) {
                try { JSONObject(bodyString) } catch (_: Exception) { null }
            } else null

            // Without a "success" key, or without any JSON, the HTTP result decides whether the
            // server reported success.
            val serverSuccess = json?.optBoolean("success", response.isSuccessful) ?: response.isSuccessful
            // account_deleted defaults to serverSuccess when JSON exists but to false without
            // JSON. Example: HTTP 200 with {"success":true} gives accountDeleted true, while
            // {"success":true,"account_deleted":false} gives false and leads to the error branch.
            val accountDeleted = json?.optBoolean("account_deleted", serverSuccess) ?: false
            val serverMessage = json?.optString("message", "") ?: ""

            Log.d(
                "CrushSettings",
                "CRUSH_DELETE_ACCOUNT endpoint=/auth/delete-account.php method=POST confirmation=DELETE passwordProvided=true " +
                    "httpStatus=$code success=$serverSuccess accountDeleted=$accountDeleted serverMessage=$serverMessage"
            )

            if (response.isSuccessful && !bodyString.isNullOrBlank()) {
                // Both flags must be true. A success flag alone with account_deleted false still
                // reports an error, using the server message as the fallback text.
                if (serverSuccess && accountDeleted) {
                    // Drop the stored session of the deleted account.
                    tokenStorage.clearToken()
                    // The token is cleared before Success is emitted, so a collector reacting to
                    // the result already finds no stored session.
                    emit(NetworkResult.Success(if (serverMessage.isNotBlank()) serverMessage else "Your account has been deleted."))
                } else {
                    val safeError = SafeApiException.parseFromRaw(
                        statusCode = code,
                        contentType = response.headers()["Content-Type"],
                        rawBody = bodyString,
                        fallbackMessage = serverMessage.ifBlank { "Current password is incorrect." }
                    )
                    emit(NetworkResult.Error(safeError.userMessage, code, isUnauthorized = code == 401))
                }
            } else if (code == 500) {
                // Any 500 gets this fixed message and code, whatever the body says, without going
                // through parseFromRaw.
                emit(NetworkResult.Error("Unable to delete your account safely. No partial deletion was kept.", 500))
            } else {
                val safeError = SafeApiException.parseFromRaw(
                    statusCode = code,
                    contentType = response.headers()["Content-Type"],
                    rawBody = bodyString,
                    fallbackMessage = when (code) {
                        // Here 401 means the password check failed, yet isUnauthorized is still
                        // set below, exactly as for an expired session. 422 gets its own text
                        // about the confirmation word.
                        401 -> "Current password is incorrect."
                        422 -> "Confirmation must be DELETE."
                        else -> "Unable to delete account. Please try again."
                    }
                )
                emit(NetworkResult.Error(safeError.userMessage, code, isUnauthorized = code == 401))
            }
        } catch (e: Exception) {
            emit(NetworkResult.Error("Network error while processing account deletion.", null))
        }
    }.flowOn(Dispatchers.IO)

    /**
     * Loads a page of saved posts: limit caps the count, and beforeId, when given, is passed to
     * the primary endpoint as a cursor.
     */
    fun getSavedPosts(limit: Int = 30, beforeId: Long? = null): Flow<NetworkResult<List<PostItem>>> = flow {
        emit(NetworkResult.Loading)
        try {
            var response = apiService.getSavedPosts(limit, beforeId)
            // A 404 from the primary endpoint triggers one retry on the fallback endpoint, which
            // receives only limit, so beforeId does not reach it. The fallback's own response then
            // decides the result, including another 404.
            if (!response.isSuccessful && response.code() == 404) {
                response = apiService.getSavedPostsFallback(limit)
            }

            val code = response.code()
            val bodyString = try {
                if (response.isSuccessful) response.body()?.string() else response.errorBody()?.string()
            } catch (_: Exception) {
                null
            }

            if (response.isSuccessful && !bodyString.isNullOrBlank()) {
                val json = JSONObject(bodyString)
                if (json.optBoolean("success", true)) {
                    // Same lookup pattern as blocked users: "posts", then "saved_posts", then
                    // "data", else an empty list.
                    val postsArr = json.optJSONArray("posts")
                        ?: json.optJSONArray("saved_posts")
                        ?: json.optJSONArray("data")
                        ?: JSONArray()
                    emit(NetworkResult.Success(PostItem.fromJsonArray(postsArr)))
                } else {
                    val safeError = SafeApiException.parseFromRaw(
                        statusCode = code,
                        contentType = response.headers()["Content-Type"],
                        rawBody = bodyString,
                        fallbackMessage = "Unable to load saved posts."
                    )
                    emit(NetworkResult.Error(safeError.userMessage, code, isUnauthorized = code == 401))
                }
            } else {
                val safeError = SafeApiException.parseFromRaw(
                    statusCode = code,
                    contentType = response.headers()["Content-Type"],
                    rawBody = bodyString,
                    fallbackMessage = "Unable to load saved posts."
                )
                emit(NetworkResult.Error(safeError.userMessage, code, isUnauthorized = code == 401))
            }
        } catch (e: Exception) {
            emit(NetworkResult.Error("Network error while loading saved posts.", null))
        }
    }.flowOn(Dispatchers.IO)

    /**
     * Emits no Loading and never reads the body: any 2xx is success, and anything else becomes an
     * Error with no status code and no isUnauthorized flag.
     */
    fun unsavePost(postId: Long): Flow<NetworkResult<Unit>> = flow {
        try {
            val response = apiService.unsavePost(PostIdRequest(postId))
            if (response.isSuccessful) {
                emit(NetworkResult.Success(Unit))
            } else {
                emit(NetworkResult.Error("Unable to remove saved post."))
            }
        } catch (e: Exception) {
            // Exceptions end here as a message-only Error, matching the non-2xx case above.
            emit(NetworkResult.Error("Network error while unsaving post."))
        }
    }.flowOn(Dispatchers.IO)
}
