/*
 * Sets up the API client, reading preferences, the notification channel and polling once per
 * process, before any activity is created.
 */
package com.milevan.app

import android.app.Application
import com.milevan.app.data.api.ApiClient
import com.milevan.app.notif.MilevanNotifications
import com.milevan.app.util.ReadingPrefs

class MilevanApp : Application() {
    override fun onCreate() {
        super.onCreate()
        ApiClient.init(this)
        ReadingPrefs.init(this)
        MilevanNotifications.ensureChannel(this)
        MilevanNotifications.schedulePolling(this)
    }
}
