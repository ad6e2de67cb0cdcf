package com.example.data.model

import org.json.JSONObject

/**
 * Result of verifying a reset OTP.
 *
 * [passwordResetToken] is the token handed back by the server after a
 * successful verification.
 */
data class VerifyResetOtpResult(
    val success: Boolean = true,
    val verified: Boolean = true,
    val passwordResetToken: String? = null,
    val expiresIn: Int? = null,
    val message: String? = null
) {
    companion object {
        fun fromJson(rawBody: String): VerifyResetOtpResult {
            val json = try {
                JSONObject(rawBody)
            } catch (_: Exception) {
                // An unparseable body yields no token, message or expiry, unlike a parsed one.
                return VerifyResetOtpResult(success = false, verified = false)
            }

            // Null when "data" is missing or not an object; then only top-level keys count.
            val dataObj = json.optJSONObject("data")
            val success = json.optBoolean("success", false)
            // True when either the top level or "data" says so; when neither
            // gives a value, it follows "success".
            val hasVerified = json.has("verified") || dataObj?.has("verified") == true
            val verified = if (hasVerified) {
                // A false at one level never overrides a true at the other; top false with data
                // true gives true.
                json.optBoolean("verified", false) ||
                    (dataObj?.optBoolean("verified", false) == true)
            } else {
                success
            }

            // Text of a key, with a missing key or a JSON null (which optString gives as "null")
            // read as "".
            fun JSONObject?.text(key: String): String = parseCleanString(this?.opt(key)).orEmpty()

            // Blank at both levels becomes a null message below.
            val message = json.text("message").ifBlank {
                dataObj.text("message")
            }

            // Try password_reset_token first, then reset_token and token,
            // each at the top level before "data".
            val token = json.text("password_reset_token").ifBlank {
                dataObj.text("password_reset_token")
            }.ifBlank {
                json.text("reset_token").ifBlank {
                    dataObj.text("reset_token")
                }
            }.ifBlank {
                json.text("token").ifBlank {
                    dataObj.text("token")
                }
            }.takeIf { it.isNotBlank() }

            // Falls back to 600 when no positive expiry is given.
            val expiresIn = json.optInt("expires_in").takeIf { it > 0 }
                ?: dataObj?.optInt("expires_in")?.takeIf { it > 0 }
                ?: 600

            // Here expiresIn is never null; missing, zero or negative values already became 600.
            return VerifyResetOtpResult(
                success = success,
                verified = verified,
                passwordResetToken = token,
                expiresIn = expiresIn,
                message = message.takeIf { it.isNotBlank() }
            )
        }
    }
}
