package com.example.core.security

import android.content.Context
import android.content.SharedPreferences

/**
 * Keeps the session token and the signed-in user's id in the app's private preferences.
 */
class SecureTokenStorage private constructor(private val prefs: SharedPreferences) {

    fun saveToken(token: String) {
        prefs.edit().putString(KEY_TOKEN, token).apply()
    }

    fun getToken(): String? = prefs.getString(KEY_TOKEN, null)

    fun hasToken(): Boolean = !getToken().isNullOrBlank()

    /** Drops the token and the user id, so nothing of the old session is left. */
    fun clearToken() {
        prefs.edit().remove(KEY_TOKEN).remove(KEY_USER_ID).apply()
    }

    fun saveUserId(userId: Long) {
        prefs.edit().putLong(KEY_USER_ID, userId).apply()
    }

    fun getUserId(): Long? = if (prefs.contains(KEY_USER_ID)) prefs.getLong(KEY_USER_ID, 0L) else null

    companion object {
        private const val PREFS_NAME = "crush_secure_session"
        private const val KEY_TOKEN = "auth_token"
        private const val KEY_USER_ID = "user_id"

        @Volatile
        private var INSTANCE: SecureTokenStorage? = null

        fun getInstance(context: Context): SecureTokenStorage =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: SecureTokenStorage(
                    context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                ).also { INSTANCE = it }
            }
    }
}
