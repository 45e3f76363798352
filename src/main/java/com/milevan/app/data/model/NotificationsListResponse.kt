/*
 * Wraps a notification list with an optional now string, null when omitted.
 */
package com.milevan.app.data.model

data class NotificationsListResponse(
    val notifications: List<Notification>,
    val now: String? = null,
)
