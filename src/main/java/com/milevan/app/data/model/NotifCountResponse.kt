/*
 * Wraps a single unread notification count as an Int.
 */
package com.milevan.app.data.model

data class NotifCountResponse(val unread: Int)
