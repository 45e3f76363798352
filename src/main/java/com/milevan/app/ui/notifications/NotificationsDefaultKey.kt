package com.milevan.app.ui.notifications

import com.milevan.app.data.model.Notification

/**
 * Returns null for every notification, so rows fall back to position-based keys.
 */
val NotificationsDefaultKey = { _: Notification? -> null }
