/*
 * Wraps three notification endpoints as cold flows that each emit Loading first and then exactly
 * one Success or Error. Each call reads the raw response text once, from the body on success or
 * the error body otherwise, and either handles it directly or hands it to SafeApiException for a
 * user-facing message. Fetched lists are parsed leniently from several possible JSON keys and,
 * when a context is present, passed to CrushNotificationManager before Success is emitted. Work
 * runs on Dispatchers.IO, and getInstance shares one repository per process.
 */
package com.example.data.repository

import android.content.Context
import com.example.core.api.CrushApiClient
import com.example.core.api.CrushApiService
import com.example.core.api.SafeApiException
import com.example.core.notification.CrushNotificationManager
import com.example.data.model.CrushNotification
import com.example.data.model.NetworkResult
import com.example.data.model.NotificationListResult
import com.example.data.model.NotificationReadRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import org.json.JSONObject

/**
 * appContext may be null, and then fetched notifications are not passed to
 * CrushNotificationManager, but results are still emitted.
 */
class NotificationRepository(
    private val apiService: CrushApiService,
    private val appContext: Context? = null
) {

    /**
     * limit and beforeId are forwarded unchanged, so paging is driven by passing the oldest id
     * already shown as beforeId.
     */
    fun getNotifications(limit: Int = 30, beforeId: Long? = null): Flow<NetworkResult<NotificationListResult>> = flow {
        emit(NetworkResult.Loading)
        try {
            val response = apiService.getNotifications(limit = limit, beforeId = beforeId)
            val statusCode = response.code()
            // The body is read once here and reused below; if reading fails, rawBody becomes null
            // and the error path handles it like an empty body.
            val rawBody = try {
                if (response.isSuccessful) response.body()?.string() else response.errorBody()?.string()
            } catch (e: Exception) {
                null
            }

            // A 2xx response with a blank or null body skips parsing and falls through to the
            // error message built from the status code.
            if (response.isSuccessful && !rawBody.isNullOrBlank()) {
                val json = JSONObject(rawBody)
                // A missing "success" key counts as success, so only an explicit false sends a 2xx
                // reply to the error path.
                val success = json.optBoolean("success", true)
                if (success) {
                    // The keys are tried in order; if none holds an array, listFromJson receives
                    // null.
                    val notifsArray = json.optJSONArray("notifications")
                        ?: json.optJSONArray("data")
                        ?: json.optJSONArray("items")
                    val items = CrushNotification.listFromJson(notifsArray)
                    // Server counts win over the local count: {"unread": 4} gives 4 even if every
                    // parsed item is read, and with neither key, three items of which one is read
                    // gives 2.
                    val unreadCount = if (json.has("unread_count")) {
                        json.optInt("unread_count", 0)
                    } else if (json.has("unread")) {
                        json.optInt("unread", 0)
                    } else {
                        items.count { !it.isRead }
                    }

                    // Hand the fetched notifications to the local notification manager
                    appContext?.let { ctx ->
                        CrushNotificationManager.processBackendNotifications(ctx, items)
                    }

                    emit(
                        NetworkResult.Success(
                            NotificationListResult(notifications = items, unreadCount = unreadCount)
                        )
                    )
                    // Returning here stops the flow from also emitting the error built below.
                    return@flow
                }
            }

            // Reached for non-2xx codes, blank bodies and explicit "success": false.
            val errorInfo = SafeApiException.parseFromRaw(
                statusCode = statusCode,
                contentType = response.headers()["Content-Type"],
                rawBody = rawBody,
                fallbackMessage = "Unable to load notifications."
            )
            // Only a 401 status sets isUnauthorized; a 403 does not.
            emit(NetworkResult.Error(userMessage = errorInfo.userMessage, statusCode = statusCode, isUnauthorized = (statusCode == 401)))

        } catch (e: Exception) {
            // Exceptions from the call itself or from JSONObject on malformed text end here, so
            // these errors carry no status code.
            val errorInfo = SafeApiException.fromThrowable(e)
            emit(NetworkResult.Error(errorInfo.userMessage))
        }
    }.flowOn(Dispatchers.IO)

    fun markNotificationRead(notificationId: Long): Flow<NetworkResult<Boolean>> = flow {
        emit(NetworkResult.Loading)
        try {
            // The same id is sent under both field names.
            val body = NotificationReadRequest(notification_id = notificationId, id = notificationId)
            val response = apiService.markNotificationRead(body)
            val statusCode = response.code()
            val rawBody = try {
                if (response.isSuccessful) response.body()?.string() else response.errorBody()?.string()
            } catch (e: Exception) {
                null
            }

            // Any 2xx status counts as success; the body is not inspected.
            if (response.isSuccessful) {
                emit(NetworkResult.Success(true))
                return@flow
            }

            val errorInfo = SafeApiException.parseFromRaw(
                statusCode = statusCode,
                contentType = response.headers()["Content-Type"],
                rawBody = rawBody,
                fallbackMessage = "Failed to mark notification as read."
            )
            emit(NetworkResult.Error(userMessage = errorInfo.userMessage, statusCode = statusCode, isUnauthorized = (statusCode == 401)))

        } catch (e: Exception) {
            val errorInfo = SafeApiException.fromThrowable(e)
            emit(NetworkResult.Error(errorInfo.userMessage))
        }
    }.flowOn(Dispatchers.IO)

    fun markAllNotificationsRead(): Flow<NetworkResult<Boolean>> = flow {
        emit(NetworkResult.Loading)
        try {
            val response = apiService.markAllNotificationsRead()
            val statusCode = response.code()
            val rawBody = try {
                if (response.isSuccessful) response.body()?.string() else response.errorBody()?.string()
            } catch (e: Exception) {
                null
            }

            if (response.isSuccessful) {
                emit(NetworkResult.Success(true))
                return@flow
            }

            val errorInfo = SafeApiException.parseFromRaw(
                statusCode = statusCode,
                contentType = response.headers()["Content-Type"],
                rawBody = rawBody,
                fallbackMessage = "Failed to mark all notifications as read."
            )
            emit(NetworkResult.Error(userMessage = errorInfo.userMessage, statusCode = statusCode, isUnauthorized = (statusCode == 401)))

        } catch (e: Exception) {
            val errorInfo = SafeApiException.fromThrowable(e)
            emit(NetworkResult.Error(errorInfo.userMessage))
        }
    }.flowOn(Dispatchers.IO)

    companion object {
        @Volatile
        private var INSTANCE: NotificationRepository? = null

        fun getInstance(context: Context): NotificationRepository {
            // Double-checked locking, where the @Volatile read skips the lock once the instance
            // exists and the second check inside the lock stops two threads from each building
            // one.
            return INSTANCE ?: synchronized(this) {
                // Storing applicationContext rather than the passed context keeps the singleton
                // from holding an Activity.
                INSTANCE ?: NotificationRepository(
                    CrushApiClient.getApiService(context),
                    context.applicationContext
                ).also { INSTANCE = it }
            }
        }
    }
}
