/*
 * Wraps the authentication and sign-up endpoints of CrushApiService in cold Flows that emit
 * Loading and then a Success or Error, reading each raw response body as JSON by hand. Login and
 * OTP verification save the returned token and user id in SecureTokenStorage, getCurrentUser only
 * refreshes the stored user id, and logout clears the stored token. Non-2xx responses, and 2xx
 * responses with an empty body, go through SafeApiException.parseFromRaw with a fallback message
 * chosen per endpoint and status code. Thrown exceptions become a generic network error with no
 * status code. Sign-up runs register, then verifyRegistrationOtp with the same trimmed email, and
 * resendRegistrationOtp in between when needed.
 */
package com.example.data.repository

import android.content.Context
import com.example.core.api.CrushApiClient
import com.example.core.api.CrushApiService
import com.example.core.api.SafeApiException
import com.example.core.security.SecureTokenStorage
import com.example.data.model.LoginRequest
import com.example.data.model.LoginResult
import com.example.data.model.NetworkResult
import com.example.data.model.ProfileStatus
import com.example.data.model.RegisterRequest
import com.example.data.model.RegisterResult
import com.example.data.model.ResendOtpResult
import com.example.data.model.ResendRegistrationOtpRequest
import com.example.data.model.User
import com.example.data.model.VerifyOtpResult
import com.example.data.model.VerifyRegistrationOtpRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import org.json.JSONObject

/**
 * Each public Flow is cold: nothing is sent until it is collected, and every collection makes a
 * fresh request. The trailing flowOn(Dispatchers.IO) moves the network call, body reading and
 * token storage off the collector's thread. The fields are internal, so code in the same module
 * can call the service or storage directly and skip the parsing done here.
 */
class AuthRepository(
    internal val apiService: CrushApiService,
    internal val tokenStorage: SecureTokenStorage
) {
    /**
     * Only the login name is trimmed. The password is sent as typed, so leading or trailing spaces
     * stay part of it.
     */
    fun login(login: String, password: String): Flow<NetworkResult<LoginResult>> = flow {
        emit(NetworkResult.Loading)

        try {
            val response = apiService.login(
                LoginRequest(login = login.trim(), password = password)
            )

            // The code is read before the body because every error branch reports it as
            // statusCode.
            val responseCode = response.code()
            // A body can be read only once, so it is taken here as a string and reused by every
            // branch below. If reading fails, the value becomes null and the response is handled
            // as if it had no body.
            val rawResponseBody = try {
                if (response.isSuccessful) response.body()?.string() else response.errorBody()?.string()
            } catch (e: Exception) {
                null
            }

            // A 2xx response with a null or blank body fails this test and falls into the error
            // branch with its real status code, not into Success.
            if (response.isSuccessful && !rawResponseBody.isNullOrBlank()) {
                // A 2xx body that is not valid JSON throws here. The outer catch then reports it
                // as the network error with a null status code.
                val jsonResponse = JSONObject(rawResponseBody)
                // A missing "success" key counts as success. Only an explicit false reaches the
                // else branch, even though the HTTP status was 2xx.
                val success = jsonResponse.optBoolean("success", true)

                if (success) {
                    // optString returns "" for a missing key and can return the text "null" for a
                    // JSON null, so both become a null token here instead of being saved.
                    val token = jsonResponse.optString("token").takeIf { it.isNotEmpty() && it != "null" }
                    val message = jsonResponse.optString("message", "Login successful!")
                    val profileStatus = jsonResponse.optBoolean("profile_status", false)
                    val bioInfoOnly = jsonResponse.optBoolean("bio_info_only", false)
                    
                    // The user is looked up in this order: top-level "user", then "data.user",
                    // then "data" itself, then the whole response. For example, {"data":{"id":5}}
                    // with no "user" key resolves to the "data" object.
                    val userObject = jsonResponse.optJSONObject("user") 
                        ?: jsonResponse.optJSONObject("data")?.optJSONObject("user")
                        ?: jsonResponse.optJSONObject("data")
                        ?: jsonResponse

                    val user = User.fromJson(userObject)

                    // Store token and user id in the secure token storage
                    if (!token.isNullOrBlank()) {
                        // Saving happens before the Success emit, so a collector reacting to
                        // Success can already rely on hasStoredToken(). Without a token, any
                        // earlier stored token is left as it was.
                        tokenStorage.saveToken(token)
                    }
                    // The id is stored only when User.fromJson produced one. Otherwise the
                    // previous stored id is kept.
                    user.id?.let { tokenStorage.saveUserId(it) }

                    // The result carries this response's token ("" when it had none), never an
                    // older stored one.
                    emit(
                        NetworkResult.Success(
                            LoginResult(
                                token = token.orEmpty(),
                                user = user,
                                message = message,
                                profileStatus = profileStatus,
                                bioInfoOnly = bioInfoOnly
                            )
                        )
                    )
                } else {
                    // The 2xx-but-failed case passes the status code positionally together with
                    // false. It does not go through parseFromRaw, so the server's "message" text
                    // is shown as is.
                    val errorMsg = jsonResponse.optString("message", "Invalid credentials")
                    emit(NetworkResult.Error(errorMsg, responseCode, false))
                }
            } else {
                // The default holds when the body is null or blank, or when it cannot be parsed as
                // JSON.
                var serverMessage = "Invalid login credentials. Please check your details."
                if (!rawResponseBody.isNullOrBlank()) {
                    try {
                        val errJson = JSONObject(rawResponseBody)
                        // The HTML markers are tested on the raw text, and only after JSONObject
                        // has accepted the same text.
                        val isHtml = rawResponseBody.contains("<html>", ignoreCase = true) || rawResponseBody.contains("<!DOCTYPE html>", ignoreCase = true)
                        
                        if (isHtml) {
                            serverMessage = "Invalid login credentials"
                        } else {
                            // The "error" key wins over "message". If both are blank, the default
                            // text is used again, so serverMessage is never left empty.
                            serverMessage = errJson.optString("error")
                                .ifBlank { errJson.optString("message") }
                                .ifBlank { "Invalid login credentials. Please check your details." }
                        }
                    } catch (e: Exception) {
                        // fallback to default message if it's not valid JSON
                    }
                }

                // The message and error data actually emitted come from parseFromRaw. It receives
                // the status, the Content-Type header and the raw body, and serverMessage serves
                // only as its fallback.
                val errorData = SafeApiException.parseFromRaw(
                    statusCode = responseCode,
                    contentType = response.headers().get("Content-Type"),
                    rawBody = rawResponseBody,
                    fallbackMessage = serverMessage
                )

                emit(
                    NetworkResult.Error(
                        userMessage = errorData.userMessage,
                        statusCode = responseCode,
                        safeData = errorData.safeResponseData
                    )
                )
            }
        } catch (e: Exception) {
            // This covers the request failing before any response arrives, and any other exception
            // thrown inside the try. The status code is null because no usable response is
            // available.
            emit(
                NetworkResult.Error(
                    userMessage = "Network error. Please check your internet connection and try again.",
                    statusCode = null
                )
            )
        }
    }.flowOn(Dispatchers.IO)

    /**
     * All text fields except the password are trimmed before sending. The trimmed email is also
     * echoed back in RegisterResult so the later OTP calls can use the same value.
     */
    fun register(
        name: String,
        username: String,
        email: String,
        password: String,
        dateOfBirth: String
    ): Flow<NetworkResult<RegisterResult>> = flow {
        emit(NetworkResult.Loading)

        try {
            val response = apiService.register(
                RegisterRequest(
                    name = name.trim(),
                    username = username.trim(),
                    email = email.trim(),
                    password = password,
                    date_of_birth = dateOfBirth.trim()
                )
            )

            val responseCode = response.code()
            val rawResponse = try {
                if (response.isSuccessful) response.body()?.string() else response.errorBody()?.string()
            } catch (e: Exception) {
                null
            }

            if (response.isSuccessful && !rawResponse.isNullOrBlank()) {
                // Here, unlike login, a 2xx body that is not JSON still yields Success. All fields
                // then take the defaults shown below: verification required, account not created,
                // and no message or timers.
                val json = try {
                    JSONObject(rawResponse)
                } catch (e: Exception) {
                    null
                }
                emit(
                    NetworkResult.Success(
                        RegisterResult(
                            requiresVerification = json?.optBoolean("requires_verification", true) ?: true,
                            accountCreated = json?.optBoolean("account_created", false) ?: false,
                            message = json?.optString("message"),
                            email = email.trim(),
                            otpExpiresIn = json?.optInt("otp_expires_in")?.takeIf { it > 0 },
                            resendAvailableIn = json?.let {
                                // resend_available_in is preferred and retry_after is the
                                // fallback. optInt gives 0 for a missing key, so the takeIf turns
                                // 0 into null. For example, {"retry_after":30} gives 30, and
                                // neither key gives null.
                                it.optInt("resend_available_in").takeIf { value -> value > 0 }
                                    ?: it.optInt("retry_after").takeIf { value -> value > 0 }
                            }
                        )
                    )
                )
            } else if (responseCode == 429 && !rawResponse.isNullOrBlank()) {
                val json = try {
                    JSONObject(rawResponse)
                } catch (e: Exception) {
                    null
                }
                // Only an explicit requires_verification true turns the 429 into Success. A 429
                // without it, or with a body that is not JSON, goes to the error branch below.
                if (json?.optBoolean("requires_verification", false) == true) {
                    // Here resendAvailableIn always has a value: resend_available_in, else
                    // retry_after, else 60. For example, {"requires_verification":true} alone
                    // gives 60, and a blank message becomes the default text.
                    emit(
                        NetworkResult.Success(
                            RegisterResult(
                                requiresVerification = true,
                                accountCreated = false,
                                message = json.optString("message")
                                    .takeIf { it.isNotBlank() }
                                    ?: "A verification OTP was already sent.",
                                email = email.trim(),
                                resendAvailableIn = json.optInt("resend_available_in")
                                    .takeIf { it > 0 }
                                    ?: json.optInt("retry_after").takeIf { it > 0 }
                                    ?: 60
                            )
                        )
                    )
                } else {
                    // The fallback text matches the 429 entry in the general error table further
                    // down.
                    val safeError = SafeApiException.parseFromRaw(
                        statusCode = responseCode,
                        contentType = response.headers().get("Content-Type"),
                        rawBody = rawResponse,
                        fallbackMessage = "Too many registration attempts. Please wait a moment."
                    )
                    emit(
                        NetworkResult.Error(
                            userMessage = safeError.userMessage,
                            statusCode = responseCode,
                            safeData = safeError.safeResponseData
                        )
                    )
                }
            } else {
                // This branch also receives 2xx responses with a blank body, which fall to the
                // generic "else" text. A 429 with a blank body lands here as well and picks the
                // 429 text.
                val fallback = when (responseCode) {
                    409 -> "An account with this username or email already exists."
                    422 -> "Please check the registration details and try again."
                    429 -> "Too many registration attempts. Please wait a moment."
                    else -> "Unable to complete registration. Please try again."
                }
                val safeError = SafeApiException.parseFromRaw(
                    statusCode = responseCode,
                    contentType = response.headers().get("Content-Type"),
                    rawBody = rawResponse,
                    fallbackMessage = fallback
                )
                emit(
                    NetworkResult.Error(
                        userMessage = safeError.userMessage,
                        statusCode = responseCode,
                        safeData = safeError.safeResponseData
                    )
                )
            }
        } catch (e: Exception) {
            emit(
                NetworkResult.Error(
                    userMessage = "Network error during registration. Please check your connection.",
                    statusCode = null
                )
            )
        }
    }.flowOn(Dispatchers.IO)

    /**
     * Both the email and the OTP are trimmed, so a code pasted with spaces around it is still
     * accepted.
     */
    fun verifyRegistrationOtp(
        email: String,
        otp: String
    ): Flow<NetworkResult<VerifyOtpResult>> = flow {
        emit(NetworkResult.Loading)

        try {
            val response = apiService.verifyRegistrationOtp(
                VerifyRegistrationOtpRequest(
                    email = email.trim(),
                    otp = otp.trim()
                )
            )

            val responseCode = response.code()
            val rawResponse = try {
                if (response.isSuccessful) response.body()?.string() else response.errorBody()?.string()
            } catch (e: Exception) {
                null
            }

            if (response.isSuccessful && !rawResponse.isNullOrBlank()) {
                val json = try {
                    JSONObject(rawResponse)
                } catch (e: Exception) {
                    null
                }

                // A JSON null token, shown as the text "null", and an empty token are treated the
                // same as a missing one.
                val token = json?.optString("token")?.takeIf { it.isNotEmpty() && it != "null" }
                // A 2xx reply without a usable token is turned into an Error. This keeps Success
                // tied to a saved session.
                if (json == null || token.isNullOrBlank()) {
                    emit(
                        NetworkResult.Error(
                            userMessage = "Verification succeeded but no authentication token was returned.",
                            statusCode = responseCode
                        )
                    )
                    // This ends the flow right after the Error, so nothing is stored and no
                    // Success follows.
                    return@flow
                }

                // The user is looked up in the same order as in login: "user", then "data.user",
                // then "data", then the whole response.
                val userObject = json.optJSONObject("user")
                    ?: json.optJSONObject("data")?.optJSONObject("user")
                    ?: json.optJSONObject("data")
                    ?: json

                val user = User.fromJson(userObject)
                // Unlike login, this save is unconditional here because the blank-token case has
                // already returned above.
                tokenStorage.saveToken(token)
                user.id?.let { tokenStorage.saveUserId(it) }

                emit(
                    NetworkResult.Success(
                        VerifyOtpResult(
                            token = token,
                            user = user,
                            message = json.optString("message")
                        )
                    )
                )
            } else {
                // Blank-body 2xx responses also land in this branch and get the generic "else"
                // text.
                val fallback = when (responseCode) {
                    400 -> "Invalid OTP. Please check the code and try again."
                    404 -> "Pending registration not found. Please register again."
                    else -> "Unable to verify OTP. Please try again."
                }
                val safeError = SafeApiException.parseFromRaw(
                    statusCode = responseCode,
                    contentType = response.headers().get("Content-Type"),
                    rawBody = rawResponse,
                    fallbackMessage = fallback
                )
                emit(
                    NetworkResult.Error(
                        userMessage = safeError.userMessage,
                        statusCode = responseCode,
                        safeData = safeError.safeResponseData
                    )
                )
            }
        } catch (e: Exception) {
            // No statusCode is passed here, so the collector receives whatever default
            // NetworkResult.Error declares for it.
            emit(
                NetworkResult.Error(
                    userMessage = "Network error while verifying OTP."
                )
            )
        }
    }.flowOn(Dispatchers.IO)

    fun resendRegistrationOtp(
        email: String
    ): Flow<NetworkResult<ResendOtpResult>> = flow {
        emit(NetworkResult.Loading)

        try {
            val response = apiService.resendRegistrationOtp(
                ResendRegistrationOtpRequest(email = email.trim())
            )

            val responseCode = response.code()
            val rawResponse = try {
                if (response.isSuccessful) response.body()?.string() else response.errorBody()?.string()
            } catch (e: Exception) {
                null
            }

            if (response.isSuccessful && !rawResponse.isNullOrBlank()) {
                val json = try {
                    JSONObject(rawResponse)
                } catch (e: Exception) {
                    null
                }
                // A body that is not JSON still yields Success with the default message and null
                // timers.
                emit(
                    NetworkResult.Success(
                        ResendOtpResult(
                            message = json?.optString("message")
                                ?.takeIf { it.isNotBlank() }
                                ?: "A new OTP has been sent to your email.",
                            otpExpiresIn = json?.optInt("otp_expires_in")?.takeIf { it > 0 },
                            resendAvailableIn = json?.let {
                                // The same preference as in register: resend_available_in first,
                                // then retry_after, with 0 or a missing key read as null.
                                it.optInt("resend_available_in").takeIf { value -> value > 0 }
                                    ?: it.optInt("retry_after").takeIf { value -> value > 0 }
                            }
                        )
                    )
                )
            } else {
                // For 429 the server's own body goes to parseFromRaw as well, and this text is
                // only its fallback.
                val fallback = when (responseCode) {
                    404 -> "Pending registration not found."
                    429 -> "Please wait before requesting another OTP."
                    else -> "Unable to resend OTP. Please try again."
                }
                val safeError = SafeApiException.parseFromRaw(
                    statusCode = responseCode,
                    contentType = response.headers().get("Content-Type"),
                    rawBody = rawResponse,
                    fallbackMessage = fallback
                )
                emit(
                    NetworkResult.Error(
                        userMessage = safeError.userMessage,
                        statusCode = responseCode,
                        safeData = safeError.safeResponseData
                    )
                )
            }
        } catch (e: Exception) {
            emit(NetworkResult.Error(userMessage = "Network error while resending OTP.", statusCode = null))
        }
    }.flowOn(Dispatchers.IO)

    /**
     * This uses whatever credentials the API client attaches. It reads the token from storage but
     * never writes one, and only refreshes the stored user id.
     */
    fun getCurrentUser(): Flow<NetworkResult<User>> = flow {
        emit(NetworkResult.Loading)

        try {
            val response = apiService.getMe()
            val responseCode = response.code()
            
            val rawResponseBody = try {
                if (response.isSuccessful) response.body()?.string() else response.errorBody()?.string()
            } catch (e: Exception) {
                null
            }

            if (response.isSuccessful && !rawResponseBody.isNullOrBlank()) {
                // As in login, a 2xx body that is not JSON throws here and is reported by the
                // outer catch as the network error.
                val jsonResponse = JSONObject(rawResponseBody)
                val success = jsonResponse.optBoolean("success", true)

                if (success) {
                    // The user is looked up in the same order as in login and verification.
                    val userObject = jsonResponse.optJSONObject("user")
                        ?: jsonResponse.optJSONObject("data")?.optJSONObject("user")
                        ?: jsonResponse.optJSONObject("data")
                        ?: jsonResponse

                    val user = User.fromJson(userObject)
                    // The user id is refreshed from the server each time this succeeds. A response
                    // without an id leaves the stored one in place.
                    user.id?.let { tokenStorage.saveUserId(it) }
                    emit(NetworkResult.Success(user))
                } else {
                    val message = jsonResponse.optString("message", "Unable to load user profile.")
                    // The "success": false case does not set isUnauthorized, even if the message
                    // describes an expired session.
                    emit(NetworkResult.Error(message, responseCode))
                }
            } else {
                // Sanitize error
                val errorData = SafeApiException.parseFromRaw(
                    statusCode = responseCode,
                    contentType = response.headers().get("Content-Type"),
                    rawBody = rawResponseBody,
                    fallbackMessage = if (responseCode == 401) "Session expired." else "Unable to load user profile."
                )
                // isUnauthorized is true only for status 401, so collectors can tell an expired
                // session apart from other failures. A 403, for example, leaves it false.
                emit(
                    NetworkResult.Error(
                        userMessage = errorData.userMessage,
                        statusCode = responseCode,
                        isUnauthorized = responseCode == 401,
                        safeData = errorData.safeResponseData
                    )
                )
            }
        } catch (e: Exception) {
            emit(
                NetworkResult.Error(
                    userMessage = "Network error while connecting to CRUSH server.",
                    statusCode = null
                )
            )
        }
    }.flowOn(Dispatchers.IO)

    /**
     * It follows the same read, success-flag and error steps as getCurrentUser, but it changes
     * nothing in token storage.
     */
    fun getProfileStatus(): Flow<NetworkResult<ProfileStatus>> = flow {
        emit(NetworkResult.Loading)

        try {
            val response = apiService.getProfileStatus()
            val responseCode = response.code()
            val rawResponseBody = try {
                if (response.isSuccessful) response.body()?.string() else response.errorBody()?.string()
            } catch (e: Exception) {
                null
            }

            if (response.isSuccessful && !rawResponseBody.isNullOrBlank()) {
                val jsonResponse = JSONObject(rawResponseBody)
                val success = jsonResponse.optBoolean("success", true)
                if (success) {
                    // The whole response object is passed to ProfileStatus.fromJson, not a nested
                    // "data" or "user" object.
                    emit(NetworkResult.Success(ProfileStatus.fromJson(jsonResponse)))
                } else {
                    val message = jsonResponse.optString("message", "Unable to fetch onboarding status.")
                    emit(NetworkResult.Error(message, responseCode))
                }
            } else {
                // A 401 gets the "Session expired." fallback and isUnauthorized below, just as in
                // getCurrentUser.
                val errorData = SafeApiException.parseFromRaw(
                    statusCode = responseCode,
                    contentType = response.headers().get("Content-Type"),
                    rawBody = rawResponseBody,
                    fallbackMessage = if (responseCode == 401) "Session expired." else "Unable to fetch onboarding status."
                )
                emit(
                    NetworkResult.Error(
                        userMessage = errorData.userMessage,
                        statusCode = responseCode,
                        isUnauthorized = responseCode == 401,
                        safeData = errorData.safeResponseData
                    )
                )
            }
        } catch (e: Exception) {
            emit(NetworkResult.Error(userMessage = "Network error while fetching onboarding status.", statusCode = null))
        }
    }.flowOn(Dispatchers.IO)

    /**
     * Logout always ends in Success. The local token is cleared whatever the server answers or
     * throws.
     */
    fun logout(): Flow<NetworkResult<Unit>> = flow {
        emit(NetworkResult.Loading)
        try {
            // The response is discarded and its status code is never checked, so a non-2xx logout
            // reply is handled like a successful one.
            apiService.logout()
        } catch (e: Exception) {
            // Ignore errors on logout endpoint, we will clear storage locally regardless
        } finally {
            // The finally block runs both after a normal return and after a caught exception, so
            // the clear and the Success emit happen on every path through the try.
            clearStoredToken()
            emit(NetworkResult.Success(Unit))
        }
    }.flowOn(Dispatchers.IO)

    /**
     * This only checks local storage. It does not ask the server whether the token is still valid.
     */
    fun hasStoredToken(): Boolean = tokenStorage.hasToken()

    /**
     * This clears the token through the storage's clearToken. Whether that also removes the saved
     * user id depends on SecureTokenStorage.
     */
    fun clearStoredToken() = tokenStorage.clearToken()

    companion object {
        // @Volatile makes a finished INSTANCE visible to other threads. This lets the
        // unsynchronized first read in getInstance skip the lock once the instance exists.
        @Volatile
        private var INSTANCE: AuthRepository? = null

        // This is double-checked locking: the second null test inside synchronized stops two
        // racing threads from each building a repository. Only the first caller's context is used.
        // Later calls return the existing instance and ignore the context they pass.
        fun getInstance(context: Context): AuthRepository {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: AuthRepository(
                    CrushApiClient.getService(context),
                    SecureTokenStorage.getInstance(context)
                ).also { INSTANCE = it }
            }
        }

        // Same as getInstance(context)
        fun create(context: Context): AuthRepository = getInstance(context)
    }
}
