package com.example.data.repository

import android.content.Context
import com.example.core.api.CrushApiClient
import com.example.core.api.CrushApiService
import com.example.core.api.SafeApiException
import com.example.data.model.ForgotPasswordRequest
import com.example.data.model.ForgotPasswordResult
import com.example.data.model.NetworkResult
import com.example.data.model.ResetPasswordRequest
import com.example.data.model.ResetPasswordResult
import com.example.data.model.VerifyResetOtpRequest
import com.example.data.model.VerifyResetOtpResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import okhttp3.ResponseBody
import retrofit2.Response

/**
 * The three forgot-password steps: send a code, verify it, set the new password. Each call emits
 * Loading, then one Success or Error.
 */
class PasswordRecoveryRepository(private val apiService: CrushApiService) {

    /** Asks for a reset code for an email or username. */
    fun requestPasswordReset(loginInput: String): Flow<NetworkResult<ForgotPasswordResult>> = flow {
        emit(NetworkResult.Loading)
        val login = loginInput.trim()
        val isEmail = login.contains("@")
        emit(
            call("Unable to send the verification code right now.", { ForgotPasswordResult.fromJson(it) }) {
                apiService.forgotPassword(
                    ForgotPasswordRequest(
                        login = login,
                        email = login.takeIf { isEmail },
                        username = login.takeIf { !isEmail }
                    )
                )
            }
        )
    }.flowOn(Dispatchers.IO)

    /** Checks the 6-digit code; a 2xx reply that is not verified is an Error. */
    fun verifyResetOtp(resetToken: String, otpCode: String): Flow<NetworkResult<VerifyResetOtpResult>> = flow {
        emit(NetworkResult.Loading)
        val result = call("Invalid or expired verification code.", { VerifyResetOtpResult.fromJson(it) }) {
            apiService.verifyResetOtp(VerifyResetOtpRequest(reset_token = resetToken, otp = otpCode.trim(), token = resetToken))
        }
        if (result is NetworkResult.Success && !(result.data.success && result.data.verified)) {
            emit(NetworkResult.Error(result.data.message ?: "Invalid or expired verification code."))
        } else {
            emit(result)
        }
    }.flowOn(Dispatchers.IO)

    /** Sets the new password with the token from the verify step. */
    fun resetPassword(
        passwordResetToken: String,
        newPassword: String,
        confirmPassword: String,
        loginInput: String
    ): Flow<NetworkResult<ResetPasswordResult>> = flow {
        emit(NetworkResult.Loading)
        val login = loginInput.trim()
        val result = call("Unable to reset your password right now.", { ResetPasswordResult.fromJson(it) }) {
            apiService.resetPassword(
                ResetPasswordRequest(
                    password_reset_token = passwordResetToken,
                    new_password = newPassword,
                    confirm_password = confirmPassword,
                    reset_token = passwordResetToken,
                    token = passwordResetToken,
                    password = newPassword,
                    password_confirmation = confirmPassword,
                    email = login.takeIf { it.contains("@") },
                    login = login.ifBlank { null }
                )
            )
        }
        if (result is NetworkResult.Success && !result.data.success) {
            emit(NetworkResult.Error(result.data.message ?: "Unable to reset your password right now."))
        } else {
            emit(result)
        }
    }.flowOn(Dispatchers.IO)

    /**
     * Runs one request. A 2xx body goes to parse; anything else becomes an Error with the
     * server's message (or fallbackMessage), its status and its data.
     */
    private suspend fun <T> call(
        fallbackMessage: String,
        parse: (String) -> T,
        request: suspend () -> Response<ResponseBody>
    ): NetworkResult<T> {
        return try {
            val response = request()
            val statusCode = response.code()
            val rawBody = try {
                if (response.isSuccessful) response.body()?.string() else response.errorBody()?.string()
            } catch (e: Exception) { null }
            if (response.isSuccessful && !rawBody.isNullOrBlank()) {
                NetworkResult.Success(parse(rawBody))
            } else {
                val apiEx = SafeApiException.parseFromRaw(
                    statusCode, response.headers()["Content-Type"], rawBody, fallbackMessage
                )
                NetworkResult.Error(apiEx.userMessage, statusCode, statusCode == 401, apiEx.safeResponseData)
            }
        } catch (e: Exception) {
            NetworkResult.Error("Network error. Please check your connection and try again.", null)
        }
    }

    companion object {
        @Volatile
        private var instance: PasswordRecoveryRepository? = null

        fun getInstance(context: Context): PasswordRecoveryRepository {
            return instance ?: synchronized(this) {
                instance ?: PasswordRecoveryRepository(CrushApiClient.getService(context)).also { instance = it }
            }
        }
    }
}
