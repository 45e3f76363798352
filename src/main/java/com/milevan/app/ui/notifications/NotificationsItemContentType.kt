/*
 * Adapts a per-notification content-type function into an index-based lookup, resolving each index
 * against the items list.
 */
package com.milevan.app.ui.notifications

import com.milevan.app.data.model.Notification

internal class NotificationsItemContentType(
    private val contentType: (Notification) -> Any?,
    private val items: List<Notification>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
