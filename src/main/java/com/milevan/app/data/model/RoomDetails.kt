/*
 * Holds one room's settings and the viewer's membership flags as a single immutable data class
 * value.
 */
package com.milevan.app.data.model

/**
 * Callers may omit the last four parameters, which default to "regular", null, false and false.
 */
data class RoomDetails(
    val id: Int,
    val title: String,
    val dedication_type: String,
    val dedication_text: String?,
    val target_tehillim_count: Int,
    val deadline_at: String?,
    val status: String,
    val is_public: Int,
    val join_code: String,
    val creator_name: String,
    val is_member: Boolean,
    val is_owner: Boolean,
    val default_tehillim_index: Int,
    val room_type: String = "regular",
    val memorial: MemorialInfo? = null,
    val is_pinned: Boolean = false,
    val creator_is_admin: Boolean = false
)
