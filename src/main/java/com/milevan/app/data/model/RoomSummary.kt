/*
 * Holds one room's listing data, pairing room-wide taken and done counts with the caller's own
 * my_taken and my_done counts.
 */
package com.milevan.app.data.model

/**
 * Only the last three properties have defaults, so constructor callers may omit them.
 */
data class RoomSummary(
    val id: Int,
    val title: String,
    val dedication_type: String,
    val dedication_text: String?,
    val target_tehillim_count: Int,
    val deadline_at: String?,
    val is_public: Int,
    val join_code: String,
    val creator_name: String,
    val taken_count: Int,
    val done_count: Int,
    val my_taken: Int,
    val my_done: Int,
    val is_member: Boolean,
    val priority: Int,
    val status: String,
    val is_pinned: Boolean = false,
    val creator_is_admin: Boolean = false,
    val room_type: String = "regular"
)
