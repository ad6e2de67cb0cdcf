package com.example.data.model

import org.json.JSONObject

data class ResetPasswordResult(val success: Boolean = true, val message: String? = null) {
    companion object {
        fun fromJson(rawBody: String): ResetPasswordResult {
            // A body that does not parse is a failure with no message.
            val json = try {
                JSONObject(rawBody)
            } catch (exception: Exception) {
                return ResetPasswordResult(success = false)
            }
            val data = json.optJSONObject("data")
            // Precedence: success first, then status (a 2xx number or "success" in any case), then
            // any error key; with none of these the result is success.
            val success = when {
                json.has("success") -> json.optBoolean("success", true)
                json.has("status") -> {
                    val status = json.opt("status")
                    (status as? Number)?.toInt()?.let { it in 200..299 } ?: status.toString().equals("success", true)
                }
                json.has("error") -> false
                else -> true
            }
            // Top-level keys win over data, and "message" wins over "msg"; blank values are
            // skipped, so the message of a success is never null, and a failure without one has
            // none.
            val message = json.optString("message").takeIf { it.isNotBlank() }
                ?: data?.optString("message")?.takeIf { it.isNotBlank() }
                ?: json.optString("msg").takeIf { it.isNotBlank() }
                ?: data?.optString("msg")?.takeIf { it.isNotBlank() }
                ?: "Your CRUSH password has been changed successfully.".takeIf { success }
            return ResetPasswordResult(success, message)
        }
    }
}
