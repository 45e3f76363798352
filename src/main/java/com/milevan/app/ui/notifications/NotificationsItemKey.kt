/*
 * Turns a per-notification key function into an index-based key lookup over the items list.
 */
package com.milevan.app.ui.notifications

import com.milevan.app.data.model.Notification

internal class NotificationsItemKey(
    private val key: (Notification) -> Any,
    private val items: List<Notification>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
