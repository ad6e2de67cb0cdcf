/*
 * Finds an auth token in a JSON string by probing fixed key paths in priority order and returning
 * the first non-blank string value, or null. It parses once, then tries root token and
 * access_token, then the same two inside data, then data.authorization.access_token, and finally
 * the root authorization.access_token, so
 * {"data":{"token":"a"},"authorization":{"access_token":"b"}} gives "a".
 */
package com.example.data.model

import org.json.JSONObject

object TokenExtractor {
    fun extractToken(jsonString: String): String? {
        // Any exception, such as unparsable input, ends the whole search with null instead of
        // moving on to later paths.
        return try {
            val json = JSONObject(jsonString)

            // Try top-level 'token'
            if (json.has("token") && !json.isNull("token")) {
                val token = json.getString("token")
                // The isNull check skips an explicit JSON null, and a blank value falls through to
                // the next path: {"token":" ","access_token":"abc"} yields "abc".
                if (token.isNotBlank()) return token
            }

            // Try top-level 'access_token'
            if (json.has("access_token") && !json.isNull("access_token")) {
                val token = json.getString("access_token")
                if (token.isNotBlank()) return token
            }

            // Check nested inside 'data'
            val data = json.optJSONObject("data")
            if (data != null) {
                // Check data['token']
                if (data.has("token") && !data.isNull("token")) {
                    val token = data.getString("token")
                    if (token.isNotBlank()) return token
                }
                // Check data['access_token']
                if (data.has("access_token") && !data.isNull("access_token")) {
                    val token = data.getString("access_token")
                    if (token.isNotBlank()) return token
                }

                // Check data['authorization']['access_token']
                val authData = data.optJSONObject("authorization")
                if (authData != null && authData.has("access_token") && !authData.isNull("access_token")) {
                    val token = authData.getString("access_token")
                    if (token.isNotBlank()) return token
                }
            }

            // Check nested inside 'authorization' directly at root
            val authRoot = json.optJSONObject("authorization")
            if (authRoot != null && authRoot.has("access_token") && !authRoot.isNull("access_token")) {
                val token = authRoot.getString("access_token")
                if (token.isNotBlank()) return token
            }

            null
        } catch (e: Exception) {
            null
        }
    }
}
