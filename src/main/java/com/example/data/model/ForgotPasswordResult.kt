package com.example.data.model

import org.json.JSONObject

/**
 * Result of a forgot-password request.
 * Parsed tolerantly from several JSON shapes returned by the backend.
 */
data class ForgotPasswordResult(
    val success: Boolean = true,
    val requiresVerification: Boolean = true,
    val message: String? = null,
    val resetToken: String? = null,
    val maskedEmail: String? = null,
    val resendAvailableIn: Int? = null,
    val expiresIn: Int? = null
) {
    companion object {
        /**
         * Never throws on a bad body. Unparsable text becomes an empty object, giving success
         * true, requiresVerification true, no strings, resendAvailableIn 60 and expiresIn 600.
         */
        fun fromJson(rawBody: String): ForgotPasswordResult {
            val json = try {
                JSONObject(rawBody)
            } catch (e: Exception) {
                JSONObject()
            }
            
            val dataObj = json.optJSONObject("data")

            // A numeric status succeeds only in 200..299, so 204 passes and 400 fails. Other
            // status values must equal "success", ignoring case. Without success or status, any
            // "error" key means failure.
            val success = when {
                json.has("success") -> json.optBoolean("success", true)
                json.has("status") -> {
                    val s = json.opt("status")
                    when (s) {
                        is Number -> s.toInt() in 200..299
                        else -> s.toString().equals("success", ignoreCase = true)
                    }
                }
                else -> !json.has("error")
            }
            
            val requiresVerification = when {
                json.has("requires_verification") -> json.optBoolean("requires_verification", true)
                dataObj?.has("requires_verification") == true -> dataObj.optBoolean("requires_verification", true)
                else -> true
            }

            // For every field, top-level keys win over "data", and earlier names win over later
            // ones. optString gives "" for missing keys, so blank values fall through; so does the
            // "null" it gives for a JSON null message or token.
            val message =
                json.optString("message").takeIf { it.isNotBlank() && it != "null" }
                    ?: dataObj?.optString("message")?.takeIf { it.isNotBlank() && it != "null" }
                    ?: json.optString("msg").takeIf { it.isNotBlank() && it != "null" }
                    ?: dataObj?.optString("msg")?.takeIf { it.isNotBlank() && it != "null" }

            // request_id is used only when no token-named key has a value.
            val resetToken =
                json.optString("reset_token").takeIf { it.isNotBlank() && it != "null" }
                    ?: dataObj?.optString("reset_token")?.takeIf { it.isNotBlank() && it != "null" }
                    ?: json.optString("token").takeIf { it.isNotBlank() && it != "null" }
                    ?: dataObj?.optString("token")?.takeIf { it.isNotBlank() && it != "null" }
                    ?: json.optString("recovery_token").takeIf { it.isNotBlank() && it != "null" }
                    ?: dataObj?.optString("recovery_token")?.takeIf { it.isNotBlank() && it != "null" }
                    ?: json.optString("session_token").takeIf { it.isNotBlank() && it != "null" }
                    ?: dataObj?.optString("session_token")?.takeIf { it.isNotBlank() && it != "null" }
                    ?: json.optString("request_id").takeIf { it.isNotBlank() && it != "null" }
                    ?: dataObj?.optString("request_id")?.takeIf { it.isNotBlank() && it != "null" }

            val maskedEmail =
                json.optString("masked_email").takeIf { it.isNotBlank() }
                    ?: dataObj?.optString("masked_email")?.takeIf { it.isNotBlank() }
                    ?: json.optString("masked_login").takeIf { it.isNotBlank() }
                    ?: dataObj?.optString("masked_login")?.takeIf { it.isNotBlank() }
                    ?: json.optString("email").takeIf { it.isNotBlank() }
                    ?: dataObj?.optString("email")?.takeIf { it.isNotBlank() }

            // optInt gives 0 for missing or non-numeric values, so zero and negatives fall
            // through. This value and expiresIn are never null here.
            val resendAvailableIn =
                json.optInt("resend_available_in").takeIf { it > 0 }
                    ?: dataObj?.optInt("resend_available_in")?.takeIf { it > 0 }
                    ?: json.optInt("retry_after").takeIf { it > 0 }
                    ?: dataObj?.optInt("retry_after")?.takeIf { it > 0 }
                    ?: json.optInt("cooldown").takeIf { it > 0 }
                    ?: dataObj?.optInt("cooldown")?.takeIf { it > 0 }
                    ?: 60

            val expiresIn =
                json.optInt("expires_in").takeIf { it > 0 }
                    ?: dataObj?.optInt("expires_in")?.takeIf { it > 0 }
                    ?: json.optInt("otp_expires_in").takeIf { it > 0 }
                    ?: dataObj?.optInt("otp_expires_in")?.takeIf { it > 0 }
                    ?: 600

            return ForgotPasswordResult(
                success = success,
                requiresVerification = requiresVerification,
                message = message,
                resetToken = resetToken,
                maskedEmail = maskedEmail,
                resendAvailableIn = resendAvailableIn,
                expiresIn = expiresIn
            )
        }
    }
}
