package com.milevan.app.ui.notifications

import com.milevan.app.data.model.Notification

/**
 * Returns null for every notification, so all rows share one content type.
 */
val NotificationsDefaultContentType = { _: Notification? -> null }
