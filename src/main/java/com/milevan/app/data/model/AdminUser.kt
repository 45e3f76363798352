/*
 * Holds one user's record: optional email and creation time, admin and guest flags, and room and
 * chapter counts.
 */
package com.milevan.app.data.model

data class AdminUser(
    val id: Int,
    val username: String,
    val display_name: String,
    val email: String?,
    val is_admin: Boolean,
    val is_guest: Boolean,
    val created_at: String?,
    val rooms_owned: Int,
    val rooms_member: Int,
    val chapters_taken: Int,
    val chapters_done: Int,
)
