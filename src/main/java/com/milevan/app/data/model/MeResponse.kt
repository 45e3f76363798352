/*
 * Session details: user may be null, csrf is required, and unread notifications default to zero.
 */
package com.milevan.app.data.model

data class MeResponse(
    val user: User?,
    val csrf: String,
    val unread_notifications: Int = 0
)
