/*
 * Wraps a list of room summaries in one value.
 */
package com.milevan.app.data.model

data class RoomList(
    val rooms: List<RoomSummary>
)
