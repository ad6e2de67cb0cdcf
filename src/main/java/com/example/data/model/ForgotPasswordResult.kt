/*
 * Builds a ForgotPasswordResult from a raw response body and accepts several response shapes. The
 * body is parsed once with org.json. Each field is looked up under alternative key names, at top
 * level and inside an optional data object, and the first usable value wins. Unparseable input is
 * treated as an empty object, so it yields success true, verification required, a cooldown of 60
 * and an expiry of 600 instead of an exception.
 */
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
        fun fromJson(rawBody: String): ForgotPasswordResult {
            // Malformed JSON falls back to an empty object instead of throwing.
            val json = try {
                JSONObject(rawBody)
            } catch (e: Exception) {
                JSONObject()
            }
            
            // This is null when data is absent or not an object, which skips every data lookup
            // below.
            val dataObj = json.optJSONObject("data")

            // An explicit success key wins. Otherwise status counts as success when it is a number
            // in 200..299 or the text success in any case. Otherwise the result succeeds unless an
            // error key exists. Example: status 404 or "OK" gives false.
            val success = when {
                // A value that is neither a boolean nor parseable as one falls back to true.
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
            
            // Defaults to true when neither level carries the key.
            val requiresVerification = when {
                json.has("requires_verification") -> json.optBoolean("requires_verification", true)
                dataObj?.has("requires_verification") == true -> dataObj.optBoolean("requires_verification", true)
                else -> true
            }

            // For every field, top-level keys win over "data", and earlier names win over later
            // ones. A missing, blank or JSON null value counts as missing (parseCleanString), so
            // the next key is tried.
            val message =
                parseCleanString(json.opt("message"))
                    ?: parseCleanString(dataObj?.opt("message"))
                    ?: parseCleanString(json.opt("msg"))
                    ?: parseCleanString(dataObj?.opt("msg"))

            // A request_id is accepted as the token only when none of the four token key names
            // yields a value.
            val resetToken =
                parseCleanString(json.opt("reset_token"))
                    ?: parseCleanString(dataObj?.opt("reset_token"))
                    ?: parseCleanString(json.opt("token"))
                    ?: parseCleanString(dataObj?.opt("token"))
                    ?: parseCleanString(json.opt("recovery_token"))
                    ?: parseCleanString(dataObj?.opt("recovery_token"))
                    ?: parseCleanString(json.opt("session_token"))
                    ?: parseCleanString(dataObj?.opt("session_token"))
                    ?: parseCleanString(json.opt("request_id"))
                    ?: parseCleanString(dataObj?.opt("request_id"))

            // Blank strings are skipped, so an empty masked_email falls through to masked_login
            // and finally to a plain email field.
            val maskedEmail =
                json.optString("masked_email").takeIf { it.isNotBlank() }
                    ?: dataObj?.optString("masked_email")?.takeIf { it.isNotBlank() }
                    ?: json.optString("masked_login").takeIf { it.isNotBlank() }
                    ?: dataObj?.optString("masked_login")?.takeIf { it.isNotBlank() }
                    ?: json.optString("email").takeIf { it.isNotBlank() }
                    ?: dataObj?.optString("email")?.takeIf { it.isNotBlank() }

            // optInt gives 0 for a missing or unparseable value, and takeIf rejects zero and
            // negatives, so these fall through to the next key. Example: resend_available_in 0
            // with retry_after 30 gives 30; with nothing positive anywhere it gives 60.
            val resendAvailableIn =
                json.optInt("resend_available_in").takeIf { it > 0 }
                    ?: dataObj?.optInt("resend_available_in")?.takeIf { it > 0 }
                    ?: json.optInt("retry_after").takeIf { it > 0 }
                    ?: dataObj?.optInt("retry_after")?.takeIf { it > 0 }
                    ?: json.optInt("cooldown").takeIf { it > 0 }
                    ?: dataObj?.optInt("cooldown")?.takeIf { it > 0 }
                    ?: 60

            // Follows the same positive-only rule, falling back to 600.
            val expiresIn =
                json.optInt("expires_in").takeIf { it > 0 }
                    ?: dataObj?.optInt("expires_in")?.takeIf { it > 0 }
                    ?: json.optInt("otp_expires_in").takeIf { it > 0 }
                    ?: dataObj?.optInt("otp_expires_in")?.takeIf { it > 0 }
                    ?: 600

            // resendAvailableIn and expiresIn are never null here, despite their nullable types.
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
