/*
 * Wraps a CrushApiService in methods that each return a cold Flow of NetworkResult, switched onto
 * Dispatchers.IO with flowOn, so collecting on the main thread does not block on the network. The
 * profile identity, gallery and interests reads are built here. Each emits Loading, makes one
 * request, reads the body as a raw string and parses it with org.json, then emits one Success or
 * Error. The other methods hand off to helper flows that receive the service or the repository.
 * The only shared state is the lazily created singleton in the companion.
 */
package com.example.data.repository

import android.content.Context
import android.util.Log
import com.example.core.api.CrushApiClient
import com.example.core.api.CrushApiService
import com.example.core.api.SafeApiException
import com.example.data.model.GalleryPhoto
import com.example.data.model.InterestsResponseData
import com.example.data.model.NetworkResult
import com.example.data.model.ProfileIdentityData
import com.example.data.model.UsernameAvailability
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * apiService is internal rather than private, so code elsewhere in the same module can reach it,
 * as the helper flows that receive the repository do.
 */
class ProfileOnboardingRepository(internal val apiService: CrushApiService) {

    /**
     * Fetches the current signed-in student's profile identity.
     */
    fun getProfileIdentity(): Flow<NetworkResult<ProfileIdentityData>> = flow {
        // Loading is emitted before the request starts, so a collector can show progress, and
        // nothing is cached between collections.
        emit(NetworkResult.Loading)
        try {
            val response = apiService.getProfileIdentity()
            val statusCode = response.code()
            // The body is read once as a string, from the error body on non-2xx. A failed read
            // becomes null, which sends even a 2xx response down the error branch.
            val rawBody = try {
                if (response.isSuccessful) response.body()?.string() else response.errorBody()?.string()
            } catch (e: Exception) { null }

            // Logs the status and the unparsed body under the CrushIdentity tag before any parsing
            // happens.
            Log.d("CrushIdentity", "GET /profile/identity.php -> HTTP $statusCode, body: $rawBody")

            if (response.isSuccessful && !rawBody.isNullOrBlank()) {
                // JSONObject throws on a body that is not an object, such as an array or HTML. The
                // outer catch turns that into the generic network error.
                val json = JSONObject(rawBody)
                // A missing "success" key counts as success, so {"name":"A"} yields Success, while
                // {"success":false,"message":"X"} yields Error("X").
                val success = json.optBoolean("success", true)
                if (success) {
                    emit(NetworkResult.Success(ProfileIdentityData.fromJson(json)))
                } else {
                    val msg = json.optString("message", "Unable to load profile identity.")
                    emit(NetworkResult.Error(msg, statusCode))
                }
            } else {
                // The fallback text changes only for 401, and SafeApiException.parseFromRaw is
                // given the content type and raw body to build the user message.
                val apiEx = SafeApiException.parseFromRaw(
                    statusCode = statusCode,
                    contentType = response.headers()["Content-Type"],
                    rawBody = rawBody,
                    fallbackMessage = if (statusCode == 401) "Session expired." else "Unable to load profile identity."
                )
                // isUnauthorized is true only for status 401. A 403, for example, is reported as a
                // plain error.
                emit(NetworkResult.Error(apiEx.userMessage, statusCode, isUnauthorized = statusCode == 401, safeData = apiEx.safeResponseData))
            }
        } catch (e: Exception) {
            // Every exception from the request, JSON parsing or fromJson ends here with a null
            // status code.
            emit(NetworkResult.Error("Network error loading profile identity.", null))
        }
    }.flowOn(Dispatchers.IO)

    /**
     * Checks whether the provided username is available, valid, or requires suggestions.
     */
    fun checkUsername(username: String): Flow<NetworkResult<UsernameAvailability>> =
        flow { checkUsernameFlow(username, apiService) }.flowOn(Dispatchers.IO)

    /**
     * Updates the student's full name and username.
     */
    fun updateProfileIdentity(name: String, username: String): Flow<NetworkResult<String>> =
        flow { UpdateProfileIdentityFlow(name, username, this@ProfileOnboardingRepository)(this) }
            .flowOn(Dispatchers.IO)

    /**
     * Updates core profile structured fields (Course, Academic Year, Gender, About Me).
     */
    fun updateProfile(
        course: String,
        academicYear: Int,
        gender: String,
        bio: String
    ): Flow<NetworkResult<String>> =
        updateProfileFlow(course, gender, bio, academicYear).flowOn(Dispatchers.IO)

    /**
     * Uploads and sets a new primary profile photo.
     */
    fun uploadProfilePhoto(
        imageBytes: ByteArray,
        mimeType: String = "image/jpeg",
        fileName: String = "profile_photo.jpg",
        onProgressUpdate: ((Float) -> Unit)? = null
    ): Flow<NetworkResult<String>> = flow {
        // The progress lambda wraps the optional callback, so a null onProgressUpdate just skips
        // progress reports.
        uploadProfilePhoto(this@ProfileOnboardingRepository, imageBytes, mimeType, fileName) {
            onProgressUpdate?.invoke(it)
        }
    }.flowOn(Dispatchers.IO)

    /**
     * Uploads a new photo to the personal gallery.
     */
    fun uploadGalleryPhoto(
        imageBytes: ByteArray,
        mimeType: String = "image/jpeg",
        fileName: String = "gallery_photo.jpg",
        onProgressUpdate: ((Float) -> Unit)? = null
    ): Flow<NetworkResult<String>> =
        uploadGalleryPhotoFlow(imageBytes, mimeType, fileName) { onProgressUpdate?.invoke(it) }
            .flowOn(Dispatchers.IO)

    /**
     * Fetches gallery photos, optionally filtered to the given user.
     */
    fun getGalleryPhotos(userId: Long? = null): Flow<NetworkResult<List<GalleryPhoto>>> = flow {
        emit(NetworkResult.Loading)
        try {
            val response = apiService.getGalleryPhotos(userId)
            val statusCode = response.code()
            val rawBody = try {
                if (response.isSuccessful) response.body()?.string() else response.errorBody()?.string()
            } catch (e: Exception) { null }

            if (response.isSuccessful && !rawBody.isNullOrBlank()) {
                // Trimming keeps leading whitespace from hiding the "[" that marks a top-level
                // array.
                val trimmed = rawBody.trim()
                val photos = mutableListOf<GalleryPhoto>()

                // A bare array is taken as is. Its photos are not filtered by userId, unlike the
                // wrapped form below.
                if (trimmed.startsWith("[")) {
                    val arr = JSONArray(trimmed)
                    for (i in 0 until arr.length()) {
                        // Entries that are not objects, and objects that GalleryPhoto.fromJson
                        // rejects with null, are dropped rather than failing the list.
                        val obj = arr.optJSONObject(i) ?: continue
                        GalleryPhoto.fromJson(obj)?.let { photos.add(it) }
                    }
                    emit(NetworkResult.Success(photos))
                } else {
                    // An unparsable body leaves json null. success then defaults to true, but the
                    // null check below still routes it to the error branch.
                    val json = try { JSONObject(trimmed) } catch (_: Exception) { null }
                    val success = json?.optBoolean("success", true) ?: true

                    if (success && json != null) {
                        // The first key present in this order wins. A body with both "photos" and
                        // "data" uses "photos" only.
                        val arr = json.optJSONArray("photos")
                            ?: json.optJSONArray("gallery")
                            ?: json.optJSONArray("images")
                            ?: json.optJSONArray("data")
                            ?: json.optJSONArray("gallery_photos")

                        // When none of the keys hold an array, the result is an empty Success, not
                        // an error.
                        if (arr != null) {
                            for (i in 0 until arr.length()) {
                                val photoObj = arr.opt(i) as? JSONObject ?: continue

                                // user_id is used when present, otherwise owner_id, otherwise 0,
                                // and non-positive ids become null. For example, user_id 0 with
                                // owner_id 5 gives null, because user_id is present.
                                val ownerId: Long? = photoObj.optLong("user_id", photoObj.optLong("owner_id", 0L))
                                    .takeIf { it > 0 }

                                // Skip photos that belong to another user
                                if (userId != null && ownerId != null && ownerId != userId) {
                                    // Photos with no known owner are kept even when filtering by
                                    // userId.
                                    continue
                                }

                                GalleryPhoto.fromJson(photoObj)?.let { photos.add(it) }
                            }
                        }

                        emit(NetworkResult.Success(photos))
                    } else {
                        // A blank or absent message falls back to the default text.
                        val msg = json?.optString("message")?.takeIf { it.isNotBlank() } ?: "Unable to load gallery photos."
                        emit(NetworkResult.Error(msg, statusCode))
                    }
                }
            } else {
                // Non-2xx and blank 2xx responses skip SafeApiException parsing here. They never
                // set isUnauthorized, even on 401.
                emit(NetworkResult.Error("Failed to load gallery photos.", statusCode))
            }
        } catch (e: Exception) {
            emit(NetworkResult.Error("Network error loading gallery photos.", null))
        }
    }.flowOn(Dispatchers.IO)

    /**
     * Deletes a photo from the personal gallery.
     */
    fun deleteGalleryPhoto(photoId: Long): Flow<NetworkResult<String>> =
        deleteGalleryPhotoFlow(photoId).flowOn(Dispatchers.IO)

    /**
     * Fetches the campus interests data.
     */
    fun getInterests(): Flow<NetworkResult<InterestsResponseData>> = flow {
        emit(NetworkResult.Loading)
        try {
            val response = apiService.getInterests()
            val statusCode = response.code()
            val rawBody = try {
                if (response.isSuccessful) response.body()?.string() else response.errorBody()?.string()
            } catch (e: Exception) { null }
            // The Content-Type header is captured once for SafeApiException.parseFromRaw in the
            // error branch.
            val bodyContentType = response.headers()["Content-Type"]

            if (response.isSuccessful && !rawBody.isNullOrBlank()) {
                // As in getProfileIdentity, a non-object body throws and ends in the network-error
                // catch.
                val json = JSONObject(rawBody)
                val success = json.optBoolean("success", true)
                if (success) {
                    emit(NetworkResult.Success(InterestsResponseData.fromJson(json)))
                } else {
                    val msg = json.optString("message", "Unable to load interests.")
                    emit(NetworkResult.Error(msg, statusCode))
                }
            } else {
                // A 401 still sets isUnauthorized below, but the fallback text is not switched
                // to "Session expired." as in the other methods.
                val apiEx = SafeApiException.parseFromRaw(
                    statusCode = statusCode,
                    contentType = bodyContentType,
                    rawBody = rawBody,
                    fallbackMessage = "Unable to load campus interests."
                )
                emit(NetworkResult.Error(apiEx.userMessage, statusCode, isUnauthorized = statusCode == 401, safeData = apiEx.safeResponseData))
            }
        } catch (e: Exception) {
            // Covers request failures and parse failures alike, with no status code.
            emit(NetworkResult.Error("Network error loading interests.", null))
        }
    }.flowOn(Dispatchers.IO)

    /**
     * Saves the selected interests.
     */
    fun saveInterests(interestIds: List<Long>): Flow<NetworkResult<String>> =
        saveInterestsFlow(interestIds).flowOn(Dispatchers.IO)

    /**
     * Holds a single repository per process, created on the first getInstance call.
     */
    companion object {
        // @Volatile makes the instance written inside the lock visible to threads that read
        // INSTANCE without locking.
        @Volatile
        private var INSTANCE: ProfileOnboardingRepository? = null

        fun getInstance(context: Context): ProfileOnboardingRepository {
            // The second check inside synchronized stops two threads that both saw null from each
            // building an instance.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: run {
                    // Only the first caller's context reaches CrushApiClient.getService. Later
                    // calls return the existing instance and ignore their context.
                    val instance = ProfileOnboardingRepository(CrushApiClient.getService(context))
                    INSTANCE = instance
                    instance
                }
            }
        }
    }
}
