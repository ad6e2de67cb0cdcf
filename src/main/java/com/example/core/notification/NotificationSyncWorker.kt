package com.example.core.notification

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.example.data.model.NetworkResult
import com.example.data.repository.NotificationRepository
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.last

/**
 * Periodic background sync: fetching notifications/list.php hands the list to
 * CrushNotificationManager (NotificationRepository does that), which posts the new ones.
 */
class NotificationSyncWorker(appContext: Context, params: WorkerParameters) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val result = NotificationRepository.getInstance(applicationContext).getNotifications().last()
        return if (result is NetworkResult.Success) Result.success() else Result.retry()
    }

    companion object {
        private const val WORK_NAME = "crush_notification_sync"

        /** Schedules the sync once; an already scheduled one is kept. */
        fun schedulePeriodicSync(context: Context) {
            val request = PeriodicWorkRequestBuilder<NotificationSyncWorker>(15, TimeUnit.MINUTES)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            WorkManager.getInstance(context.applicationContext)
                .enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request)
        }
    }
}
