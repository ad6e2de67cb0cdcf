package com.example.core.api

import org.json.JSONArray
import org.json.JSONObject

/**
 * Exception class carrying sanitized error details safe to display or log.
 * Values under sensitive keys are redacted before being stored.
 */
class SafeApiException(
    val userMessage: String,
    val statusCode: Int? = null,
    val contentType: String? = null,
    val safeResponseData: Map<String, Any?> = emptyMap(),
    val sanitizedDebugPreview: String? = null,
    cause: Throwable? = null
) : Exception(userMessage, cause) {

    companion object {
        /**
         * Matched in sanitizeJsonObject as a case-insensitive substring, so keys like
         * "refresh_token" or "SessionId" are redacted too.
         */
        private val SENSITIVE_KEYS = setOf(
            "password",
            "otp",
            "token",
            "access_token",
            "bearer_token",
            "authorization",
            "secret",
            "cookie",
            "session",
            "php_session_id"
        )

        /**
         * Parses raw error payloads/content to extract sanitized API error structures.
         */
        fun parseFromRaw(
            statusCode: Int,
            contentType: String?,
            rawBody: String?,
            fallbackMessage: String
        ): SafeApiException {
            // A null or blank body gives the fallback message with no response data and no debug
            // preview.
            if (rawBody.isNullOrBlank()) {
                return SafeApiException(
                    userMessage = fallbackMessage,
                    statusCode = statusCode,
                    contentType = contentType
                )
            }

            var extractedMessage: String? = null
            val extractedMap = mutableMapOf<String, Any?>()

            // A body that is not a JSON object, such as an array or HTML, leaves the fallback
            // message and an empty map, but still gets a preview.
            try {
                // Try parsing as JSON
                val jsonObject = JSONObject(rawBody)
                
                // Extract clean "message" if present, otherwise "error"
                if (jsonObject.has("message")) {
                    // "message" wins whenever the key exists. If it is blank, "error" is not
                    // consulted and the fallback message is used.
                    val rawMsg = jsonObject.optString("message")
                    if (rawMsg.isNotBlank()) {
                        extractedMessage = rawMsg
                    }
                } else if (jsonObject.has("error")) {
                    val rawError = jsonObject.optString("error")
                    if (rawError.isNotBlank()) {
                        extractedMessage = rawError
                    }
                }

                // Sanitize and copy keys from JSON object to map
                val sanitizedJson = sanitizeJsonObject(jsonObject)
                // Copies from the sanitized copy, so safeResponseData never holds a value under a
                // sensitive key.
                val keys = sanitizedJson.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    extractedMap[key] = sanitizedJson.opt(key)
                }
            } catch (e: Exception) {
                // Not pure JSON or failed parsing
            }

            val finalUserMessage = extractedMessage ?: fallbackMessage

            // Sanitize raw string preview
            val sanitizedPreview = sanitizeRawString(rawBody)

            return SafeApiException(
                userMessage = finalUserMessage,
                statusCode = statusCode,
                contentType = contentType,
                safeResponseData = extractedMap,
                sanitizedDebugPreview = sanitizedPreview
            )
        }

        /**
         * Converts a generic Throwable into a SafeApiException.
         */
        fun fromThrowable(t: Throwable): SafeApiException {
            // Returned unchanged, so its status code and data survive rewrapping.
            if (t is SafeApiException) {
                return t
            }
            // Has no status code, so callers can tell it apart from an HTTP error.
            return SafeApiException(
                userMessage = t.localizedMessage ?: "A network connection error occurred.",
                cause = t
            )
        }

        private fun sanitizeJsonObject(obj: JSONObject): JSONObject {
            val sanitized = JSONObject()
            val keys = obj.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                var isSensitive = false
                for (sk in SENSITIVE_KEYS) {
                    // For example "user_password_hint" contains "password" and is redacted.
                    if (key.contains(sk, ignoreCase = true)) {
                        isSensitive = true
                        break
                    }
                }
                if (isSensitive) {
                    // The whole value is replaced, including any nested object or array under that
                    // key.
                    sanitized.put(key, "[REDACTED]")
                } else {
                    val value = obj.get(key)
                    if (value is JSONObject) {
                        sanitized.put(key, sanitizeJsonObject(value))
                    } else if (value is JSONArray) {
                        sanitized.put(key, sanitizeJsonArray(value))
                    } else {
                        sanitized.put(key, value)
                    }
                }
            }
            return sanitized
        }

        /**
         * Arrays have no keys, so only objects nested inside them can be redacted.
         */
        private fun sanitizeJsonArray(arr: JSONArray): JSONArray {
            val sanitized = JSONArray()
            for (i in 0 until arr.length()) {
                val value = arr.get(i)
                if (value is JSONObject) {
                    sanitized.put(sanitizeJsonObject(value))
                } else if (value is JSONArray) {
                    sanitized.put(sanitizeJsonArray(value))
                } else {
                    sanitized.put(value)
                }
            }
            return sanitized
        }

        private fun sanitizeRawString(raw: String): String {
            var res = raw
            // Redaction runs over the full body before the 1000-character cut, so truncation
            // cannot split a key from its value first.
            for (sk in SENSITIVE_KEYS) {
                // Find patterns like "refresh_token": "some-value" and replace the value with
                // [REDACTED]. Or "otp":123456
                // Use basic regex to cover common JSON structures
                val regex = Regex("(\"[^\"]*$sk[^\"]*\"\\s*:\\s*)(\"[^\"]*\"|-?[0-9.]+)", RegexOption.IGNORE_CASE)
                // Quoted string and number values under a key that contains a sensitive key are
                // replaced. For example "Session_Id" : 42 becomes "Session_Id" : "[REDACTED]".
                res = regex.replace(res, "$1\"[REDACTED]\"")
            }
            // Limit the size of the preview
            return res.take(1000)
        }
    }
}
