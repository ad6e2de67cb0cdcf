/*
 * Wraps four college endpoints of CrushApiService (list, select, send code, verify code) in cold
 * flows that run on Dispatchers.IO. Three of the four check their input locally before calling the
 * server. Every one then makes a single call, reads the body or error body into a string, and
 * branches. A successful, non-blank body is parsed with org.json, while any other response goes to
 * SafeApiException.parseFromRaw to build the Error. A shared instance is created lazily in the
 * companion object from CrushApiClient.getService.
 */
package com.example.data.repository

import android.content.Context
import com.example.core.api.CrushApiClient
import com.example.core.api.CrushApiService
import com.example.core.api.SafeApiException
import com.example.data.model.College
import com.example.data.model.CollegeOtpSendResult
import com.example.data.model.CollegeOtpVerifyResult
import com.example.data.model.NetworkResult
import com.example.data.model.SelectCollegeRequest
import com.example.data.model.SendCollegeOtpRequest
import com.example.data.model.VerifyCollegeOtpRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import okhttp3.ResponseBody
import org.json.JSONArray
import org.json.JSONObject
import retrofit2.Response

/**
 * Repository for college selection and college e-mail verification.
 * Every call is exposed as a Flow that emits Loading first and then a single
 * Success or Error; raw bodies are parsed defensively so malformed or non-JSON
 * server responses end up as errors instead of crashes.
 */
class CollegeRepository(private val apiService: CrushApiService) {

    /**
     * Fetches the available college list.
     */
    fun getColleges(): Flow<NetworkResult<List<College>>> = flow {
        // The flow is cold, so each new collector repeats the request and sees Loading again
        // before the result.
        emit(NetworkResult.Loading)

        try {
            // Taking a raw Response means non-2xx statuses arrive here as values to inspect, while
            // failures with no response go to the outer catch.
            val response: Response<ResponseBody> = apiService.getColleges()
            val responseCode = response.code()
            
            // A ResponseBody can be read only once, and string() may throw. A failed read becomes
            // null, which sends even a 2xx response to the error branch: a 200 with an unreadable
            // body ends as Error with status 200.
            val rawContent: String? = try {
                if (response.isSuccessful) response.body()?.string() else response.errorBody()?.string()
            } catch (e: Exception) {
                null
            }
            // The header is passed to parseFromRaw together with the raw body and status.
            val contentType = response.headers()["Content-Type"]

            // A successful but blank body is not treated as an empty list. A 204 with no content,
            // for example, goes to the else branch and emits Error with status 204.
            if (response.isSuccessful && !rawContent.isNullOrBlank()) {
                val collegesList = mutableListOf<College>()
                try {
                    // Two shapes are accepted: a bare array, or an object that wraps the array.
                    if (rawContent.trim().startsWith("[")) {
                        val arr = JSONArray(rawContent)
                        for (i in 0 until arr.length()) {
                            // optJSONObject returns null for elements that are not objects, so
                            // those are skipped. For [{...}, 5, null] only one College is built.
                            arr.optJSONObject(i)?.let { collegesList.add(College.fromJson(it)) }
                        }
                    } else {
                        val json = JSONObject(rawContent)
                        // The keys are checked in this order and the first that holds an array
                        // wins. {"data": {...}} has an object, not an array, so it falls through.
                        // With no match the list stays empty and Success(empty) follows.
                        val arr = when {
                            json.optJSONArray("colleges") != null -> json.optJSONArray("colleges")
                            json.optJSONArray("data") != null -> json.optJSONArray("data")
                            json.optJSONArray("list") != null -> json.optJSONArray("list")
                            json.optJSONArray("items") != null -> json.optJSONArray("items")
                            else -> null
                        }
                        arr?.let { list ->
                            for (i in 0 until list.length()) {
                                list.optJSONObject(i)?.let { collegesList.add(College.fromJson(it)) }
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Malformed body: an error, not a partial list
                    emit(NetworkResult.Error("Unable to load college directory.", responseCode))
                    // An exception from College.fromJson or JSON parsing also lands here.
                    // Returning stops the flow so the Success below is not emitted as well.
                    return@flow
                }
                // Success is emitted even when the list is empty.
                emit(NetworkResult.Success(collegesList))
            } else {
                // Reached for non-2xx statuses and for 2xx responses whose body was blank or could
                // not be read.
                val safeError = SafeApiException.parseFromRaw(
                    statusCode = responseCode,
                    contentType = contentType,
                    rawBody = rawContent,
                    fallbackMessage = "Unable to load college directory."
                )
                // isUnauthorized is true only when the status is exactly 401.
                emit(
                    NetworkResult.Error(
                        userMessage = safeError.userMessage,
                        statusCode = responseCode,
                        isUnauthorized = responseCode == 401,
                        safeData = safeError.safeResponseData
                    )
                )
            }
        } catch (e: Exception) {
            // A null status code marks a failure that produced no HTTP response at all.
            emit(NetworkResult.Error("Network error loading colleges. Please check your connection.", null))
        }
    }.flowOn(Dispatchers.IO)

    /**
     * Selects the user's college; ids that are not positive are rejected locally.
     */
    fun selectCollege(collegeId: Long): Flow<NetworkResult<String>> = flow {
        emit(NetworkResult.Loading)

        // Zero and negative ids are stopped before any request, so the collector sees Loading
        // followed directly by Error.
        if (collegeId <= 0L) {
            emit(NetworkResult.Error("Please select a valid college."))
            return@flow
        }

        try {
            val response: Response<ResponseBody> = apiService.selectCollege(SelectCollegeRequest(collegeId))
            val responseCode = response.code()

            val rawContent: String? = try {
                if (response.isSuccessful) response.body()?.string() else response.errorBody()?.string()
            } catch (e: Exception) {
                null
            }
            val contentType = response.headers()["Content-Type"]

            if (response.isSuccessful && !rawContent.isNullOrBlank()) {
                // A body that is not JSON gives a null json here instead of an error.
                val json = try {
                    JSONObject(rawContent)
                } catch (e: Exception) {
                    null
                }
                // Three cases pass as success: json is null, the "success" key is missing (the
                // default is true), or it is true. Only an explicit false fails. For example, 200
                // with {"success":false,"message":"Closed"} emits Error("Closed", 200).
                if (json?.optBoolean("success", true) != false) {
                    // optString gives an empty string for a missing key. takeIf turns blank text
                    // into null so the default message is used.
                    val message = json?.optString("message")?.takeIf { it.isNotBlank() } ?: "College selected successfully."
                    emit(NetworkResult.Success(message))
                } else {
                    // This Error carries the 2xx status code even though the server reported
                    // failure.
                    emit(NetworkResult.Error(json?.optString("message")?.takeIf { it.isNotBlank() } ?: "Unable to select college.", responseCode))
                }
            } else {
                val safeError = SafeApiException.parseFromRaw(
                    statusCode = responseCode,
                    contentType = contentType,
                    rawBody = rawContent,
                    fallbackMessage = "Unable to select college. Please try again."
                )
                emit(
                    NetworkResult.Error(
                        userMessage = safeError.userMessage,
                        statusCode = responseCode,
                        isUnauthorized = responseCode == 401,
                        safeData = safeError.safeResponseData
                    )
                )
            }
        } catch (e: Exception) {
            // Same handling as the other methods: no response, so no status code.
            emit(NetworkResult.Error("Network error selecting college.", null))
        }
    }.flowOn(Dispatchers.IO)

    /**
     * Sends a verification OTP to the given college e-mail address.
     */
    fun sendCollegeOtp(collegeEmail: String): Flow<NetworkResult<CollegeOtpSendResult>> = flow {
        emit(NetworkResult.Loading)

        val trimmedEmail = collegeEmail.trim()
        // Only two checks are made: the text is not blank and it contains '@'. "a@" passes. The
        // trimmed value is the one sent.
        if (trimmedEmail.isBlank() || !trimmedEmail.contains("@")) {
            emit(NetworkResult.Error("Please enter a valid college email address."))
            return@flow
        }

        try {
            val response: Response<ResponseBody> = apiService.sendCollegeVerificationOtp(
                SendCollegeOtpRequest(trimmedEmail)
            )
            val responseCode = response.code()

            val rawContent: String? = try {
                if (response.isSuccessful) response.body()?.string() else response.errorBody()?.string()
            } catch (e: Exception) {
                null
            }
            val contentType = response.headers()["Content-Type"]

            if (response.isSuccessful && !rawContent.isNullOrBlank()) {
                val json = try {
                    JSONObject(rawContent)
                } catch (e: Exception) {
                    null
                }
                if (json?.optBoolean("success", true) != false) {
                    // The message is passed through without the blank filter used elsewhere. It is
                    // null when the body is not JSON and empty when the key is missing.
                    val msg = json?.optString("message")
                    // optInt falls back to 60 when the key is missing or not numeric, and json
                    // null also gives 60. Values of zero or below are replaced by 60 below:
                    // retry_after 0 becomes 60, while 30 stays 30.
                    val retrySec = json?.optInt("retry_after", 60) ?: 60
                    // A missing or blank domain becomes null instead of an empty string.
                    val domain = json?.optString("email_domain")?.takeIf { it.isNotBlank() }
                    emit(
                        NetworkResult.Success(
                            CollegeOtpSendResult(
                                message = msg,
                                retryAfter = if (retrySec > 0) retrySec else 60,
                                emailDomain = domain
                            )
                        )
                    )
                } else {
                    // As in selectCollege, an explicit "success": false turns a 2xx response into
                    // an Error.
                    emit(NetworkResult.Error(json?.optString("message")?.takeIf { it.isNotBlank() } ?: "Unable to send verification OTP.", responseCode))
                }
            } else {
                // The text is chosen by status (422, 429, anything else) and given to parseFromRaw
                // only as its fallback.
                val defaultMsg = when (responseCode) {
                    422 -> "Invalid college email domain."
                    429 -> "Too many verification requests. Please wait."
                    else -> "Unable to send verification code."
                }
                val safeError = SafeApiException.parseFromRaw(
                    statusCode = responseCode,
                    contentType = contentType,
                    rawBody = rawContent,
                    fallbackMessage = defaultMsg
                )
                emit(
                    NetworkResult.Error(
                        userMessage = safeError.userMessage,
                        statusCode = responseCode,
                        isUnauthorized = responseCode == 401,
                        safeData = safeError.safeResponseData
                    )
                )
            }
        } catch (e: Exception) {
            // Network-level failure, so no status code is attached.
            emit(NetworkResult.Error("Network error sending college verification code.", null))
        }
    }.flowOn(Dispatchers.IO)

    /**
     * Verifies the 6-digit college OTP code.
     */
    fun verifyCollegeOtp(otp: String): Flow<NetworkResult<CollegeOtpVerifyResult>> = flow {
        emit(NetworkResult.Loading)

        val trimmedOtp = otp.trim()
        // Only the length is checked after trimming, not whether the characters are digits.
        // "abcdef" is sent to the server, while " 12345 " trims to 5 characters and is rejected.
        if (trimmedOtp.length != 6) {
            emit(NetworkResult.Error("Please enter the complete 6-digit verification code."))
            return@flow
        }

        try {
            val response: Response<ResponseBody> = apiService.verifyCollegeOtp(
                VerifyCollegeOtpRequest(trimmedOtp)
            )
            val responseCode = response.code()

            val rawContent: String? = try {
                if (response.isSuccessful) response.body()?.string() else response.errorBody()?.string()
            } catch (e: Exception) {
                null
            }
            val contentType = response.headers()["Content-Type"]

            if (response.isSuccessful && !rawContent.isNullOrBlank()) {
                val json = try {
                    JSONObject(rawContent)
                } catch (e: Exception) {
                    null
                }
                if (json?.optBoolean("success", true) != false) {
                    // The message may be null when the body is not JSON, or empty when the key is
                    // missing.
                    val msg = json?.optString("message")
                    // success is always true on this path; failures arrive as Error, never as a
                    // result with false.
                    emit(NetworkResult.Success(CollegeOtpVerifyResult(message = msg, success = true)))
                } else {
                    emit(NetworkResult.Error(json?.optString("message")?.takeIf { it.isNotBlank() } ?: "Invalid verification code.", responseCode))
                }
            } else {
                // Here 401 gets a wrong-code message, but isUnauthorized is still set to true for
                // it in the Error below.
                val defaultMsg = when (responseCode) {
                    401 -> "Incorrect verification code. Please check and try again."
                    410 -> "Verification code expired. Please request a new one."
                    429 -> "Too many invalid attempts. Please wait."
                    else -> "Failed to verify college code."
                }
                val safeError = SafeApiException.parseFromRaw(
                    statusCode = responseCode,
                    contentType = contentType,
                    rawBody = rawContent,
                    fallbackMessage = defaultMsg
                )
                emit(
                    NetworkResult.Error(
                        userMessage = safeError.userMessage,
                        statusCode = responseCode,
                        isUnauthorized = responseCode == 401,
                        safeData = safeError.safeResponseData
                    )
                )
            }
        } catch (e: Exception) {
            // No status code, matching the other methods.
            emit(NetworkResult.Error("Network error verifying college code.", null))
        }
    }.flowOn(Dispatchers.IO)

    companion object {
        @Volatile
        private var INSTANCE: CollegeRepository? = null

        fun getInstance(context: Context): CollegeRepository {
            return INSTANCE ?: synchronized(this) {
                // The context is used only by the call that creates the instance. Later calls
                // return the existing instance and ignore the context they pass.
                INSTANCE ?: CollegeRepository(CrushApiClient.getService(context)).also { INSTANCE = it }
            }
        }
    }
}
