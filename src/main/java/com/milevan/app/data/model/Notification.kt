/*
 * One notification record: id, type and created_at must be set, while every other field, including
 * seen_at and resolved_at, may be null.
 */
package com.milevan.app.data.model

data class Notification(
    val id: Int,
    val type: String,
    val room_id: Int?,
    val chapter: Int?,
    val tehillim_index: Int?,
    val sender_id: Int?,
    val data: String?,
    val seen_at: String?,
    val resolved_at: String?,
    val created_at: String,
    val room_title: String?,
    val sender_name: String?,
)
