package com.example.data.repository

import android.content.Context
import com.example.core.api.CrushApiClient
import com.example.core.api.CrushApiService
import com.example.core.api.SafeApiException
import com.example.data.model.MatchItem
import com.example.data.model.NetworkResult
import com.example.data.model.SendSecretCrushRequest
import com.example.data.model.SendSecretCrushResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import org.json.JSONObject

/**
 * Secret crushes and the matches they turn into. Each call emits Loading, then one Success or
 * Error.
 */
class CrushRepository(private val apiService: CrushApiService) {

    /** Loads the signed-in student's matches from matches/list.php. */
    fun getMatches(): Flow<NetworkResult<List<MatchItem>>> = flow {
        emit(NetworkResult.Loading)
        try {
            val response = apiService.getMatchesList()
            val statusCode = response.code()
            val rawBody = try {
                if (response.isSuccessful) response.body()?.string() else response.errorBody()?.string()
            } catch (e: Exception) { null }

            val json = if (response.isSuccessful && !rawBody.isNullOrBlank()) JSONObject(rawBody) else null
            // A missing "success" counts as success; the list sits under "matches" or "data".
            if (json != null && json.optBoolean("success", true)) {
                val array = json.optJSONArray("matches") ?: json.optJSONArray("data")
                val matches = (0 until (array?.length() ?: 0)).mapNotNull { i ->
                    array?.optJSONObject(i)?.let { MatchItem.fromJson(it) }
                }
                emit(NetworkResult.Success(matches))
            } else {
                val apiEx = SafeApiException.parseFromRaw(
                    statusCode, response.headers()["Content-Type"], rawBody,
                    if (statusCode == 401) "Session expired." else "Unable to load your matches."
                )
                emit(NetworkResult.Error(apiEx.userMessage, statusCode, statusCode == 401, apiEx.safeResponseData))
            }
        } catch (e: Exception) {
            emit(NetworkResult.Error("Network error loading your matches.", null))
        }
    }.flowOn(Dispatchers.IO)

    /** Sends a secret crush to userId; the result tells whether it made a match. */
    fun sendSecretCrush(userId: Long): Flow<NetworkResult<SendSecretCrushResult>> = flow {
        emit(NetworkResult.Loading)
        try {
            val response = apiService.sendSecretCrush(SendSecretCrushRequest(user_id = userId))
            val statusCode = response.code()
            val rawBody = try {
                if (response.isSuccessful) response.body()?.string() else response.errorBody()?.string()
            } catch (e: Exception) { null }

            val result = if (response.isSuccessful && !rawBody.isNullOrBlank()) {
                SendSecretCrushResult.fromJson(JSONObject(rawBody))
            } else null
            if (result != null && result.isSuccess) {
                emit(NetworkResult.Success(result))
            } else {
                val apiEx = SafeApiException.parseFromRaw(
                    statusCode, response.headers()["Content-Type"], rawBody,
                    if (statusCode == 401) "Session expired." else "Unable to send your secret crush."
                )
                emit(NetworkResult.Error(apiEx.userMessage, statusCode, statusCode == 401, apiEx.safeResponseData))
            }
        } catch (e: Exception) {
            emit(NetworkResult.Error("Network error sending your secret crush.", null))
        }
    }.flowOn(Dispatchers.IO)

    companion object {
        @Volatile
        private var instance: CrushRepository? = null

        fun getInstance(context: Context): CrushRepository {
            return instance ?: synchronized(this) {
                instance ?: CrushRepository(CrushApiClient.getService(context)).also { instance = it }
            }
        }
    }
}
