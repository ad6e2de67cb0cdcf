/*
 * Verifies a registration OTP with the API and reports the outcome through a flow collector: it
 * emits Loading first, then a Success or an Error. The OTP is checked locally before any request
 * is sent. The response body is read once into a raw string, and both the failure and success
 * paths work from that string. On success, any token and user id found in the body are stored in
 * tokenStorage before Success is emitted.
 */
package com.example.data.repository

import com.example.core.api.SafeApiException
import com.example.data.model.NetworkResult
import com.example.data.model.TokenExtractor
import com.example.data.model.User
import com.example.data.model.VerifyOtpResult
import com.example.data.model.VerifyRegistrationOtpRequest
import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONObject

internal suspend fun AuthRepository.verifyRegistrationOtpFlow(
    collector: FlowCollector<NetworkResult<VerifyOtpResult>>,
    otp: String,
    email: String
) {
    collector.emit(NetworkResult.Loading)
    
    // OTP must be exactly 6 digits
    if (otp.length != 6 || !otp.all { it.isDigit() }) {
        collector.emit(NetworkResult.Error("Please enter a valid 6-digit OTP."))
        return
    }

    try {
        val request = VerifyRegistrationOtpRequest(
            email = email.trim(),
            otp = otp.trim()
        )
        val response = apiService.verifyRegistrationOtp(request)
        
        val code = response.code()
        val responseBody = if (response.isSuccessful) {
            response.body()
        } else {
            response.errorBody()
        }
        
        // A failure while reading the body gives null, which the next check treats the same as an
        // empty body.
        val rawBodyString = try { responseBody?.string() } catch (e: Exception) { null }
        val contentType = response.headers().get("Content-Type")
        
        // A 2xx response with a blank body also ends up here, and with code 200 it gets the
        // generic fallback text.
        if (!response.isSuccessful || rawBodyString.isNullOrBlank()) {
            // The fallback is chosen by status and passed to parseFromRaw; for example, 410 gives
            // the expiry text and 500 gives the generic one.
            val fallback = when (code) {
                401 -> "Incorrect OTP. Please check the code and try again."
                404 -> "Pending registration missing. Please register again."
                410 -> "OTP has expired. Please request a new code."
                429 -> "Too many attempts. Please wait before trying again."
                else -> "OTP verification failed. Please try again."
            }
            val safeException = SafeApiException.parseFromRaw(code, contentType, rawBodyString, fallback)
            collector.emit(NetworkResult.Error(safeException.userMessage, code, safeData = safeException.safeResponseData))
            return
        }
        
        // A body that is not JSON leaves jsonObject null, and the code below then treats the
        // response as a success with no message or user.
        val jsonObject = try {
            JSONObject(rawBodyString)
        } catch (e: Exception) {
            null
        }
        
        // Only an explicit "success": false reaches the error branch; a missing key or an
        // unparsable body counts as success.
        val success = jsonObject?.optBoolean("success", true) ?: true
        
        if (success) {
            // The token comes from the raw string, not from jsonObject; a blank token is not saved
            // but is still returned in the result.
            val token = TokenExtractor.extractToken(rawBodyString)
            if (!token.isNullOrBlank()) {
                tokenStorage.saveToken(token)
            }
            
            val message = jsonObject?.optString("message")
            // A top-level "user" object takes priority over one nested under "data".
            val user = jsonObject?.optJSONObject("user")?.let { User.fromJson(it) }
                ?: jsonObject?.optJSONObject("data")?.optJSONObject("user")?.let { User.fromJson(it) }
            user?.id?.let { tokenStorage.saveUserId(it) }
            val accountCreated = jsonObject?.optBoolean("account_created", true) ?: true
            
            collector.emit(NetworkResult.Success(VerifyOtpResult(
                accountCreated = accountCreated,
                message = message,
                token = token,
                user = user
            )))
        } else {
            val message = jsonObject?.optString("message")?.takeIf { it.isNotBlank() } ?: "OTP verification failed."
            collector.emit(NetworkResult.Error(message, code))
        }
    } catch (e: Exception) {
        collector.emit(NetworkResult.Error("Network error during OTP verification. Please check your connection."))
    }
}
