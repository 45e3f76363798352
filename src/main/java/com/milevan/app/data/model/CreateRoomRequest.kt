/*
 * Carries a new room's title, dedication, target count, visibility and optional deadline.
 */
package com.milevan.app.data.model

data class CreateRoomRequest(
    val title: String,
    val dedication_type: String,
    val dedication_text: String?,
    val target_tehillim_count: Int,
    val is_public: Boolean,
    val deadline_at: String?
)
