/*
 * Suspends on the API service's notification-count call and returns its response unchanged.
 */
package com.milevan.app.ui.nav

import com.milevan.app.data.api.ApiClient
import com.milevan.app.data.model.NotifCountResponse

internal suspend fun fetchNotificationCount(): NotifCountResponse {
    return ApiClient.service.notificationCount()
}
