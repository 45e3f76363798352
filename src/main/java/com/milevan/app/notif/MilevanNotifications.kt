package com.milevan.app.notif

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import com.milevan.app.MainActivity
import com.milevan.app.R

/**
 * System notifications for unread app notifications: one channel, and a periodic background
 * check ([NotificationPollJob]) of the unread count.
 */
object MilevanNotifications {
    const val CHANNEL_ID = "milevan_notifications"
    const val POLL_JOB_ID = 1001
    private const val NOTIF_ID = 1
    private const val POLL_INTERVAL_MS = 15 * 60 * 1000L

    fun ensureChannel(ctx: Context) {
        ctx.getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "התראות", NotificationManager.IMPORTANCE_DEFAULT)
        )
    }

    // Scheduling again under the same id replaces the earlier job.
    fun schedulePolling(ctx: Context) {
        val job = JobInfo.Builder(POLL_JOB_ID, ComponentName(ctx, NotificationPollJob::class.java))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setPeriodic(POLL_INTERVAL_MS)
            .build()
        ctx.getSystemService(JobScheduler::class.java)?.schedule(job)
    }

    /** Posts one notification opening MainActivity when there are unread ones; none, nothing. */
    fun showUnread(ctx: Context, unread: Int) {
        if (unread <= 0) return
        val open = PendingIntent.getActivity(
            ctx, 0,
            Intent(ctx, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val n = Notification.Builder(ctx, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notif)
            .setContentTitle(ctx.getString(R.string.app_name))
            .setContentText(if (unread == 1) "יש לך התראה חדשה" else "יש לך $unread התראות חדשות")
            .setContentIntent(open)
            .setAutoCancel(true)
            .build()
        ctx.getSystemService(NotificationManager::class.java)?.notify(NOTIF_ID, n)
    }
}
