package com.milevan.app.notif

import android.app.job.JobParameters
import android.app.job.JobService
import com.milevan.app.data.api.ApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** The periodic check: asks the server for the unread count and posts a notification for it. */
class NotificationPollJob : JobService() {
    private var work: Job? = null

    override fun onStartJob(params: JobParameters?): Boolean {
        work = CoroutineScope(Dispatchers.IO).launch {
            // Offline or logged out (HTTP 401): nothing to show this time.
            try {
                MilevanNotifications.showUnread(applicationContext, ApiClient.service.notificationCount().unread)
            } catch (_: Exception) {
            }
            jobFinished(params, false)
        }
        return true
    }

    override fun onStopJob(params: JobParameters?): Boolean {
        work?.cancel()
        return true
    }
}
