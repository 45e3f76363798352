/*
 * Memorial details for one deceased name, with optional Hebrew and Gregorian dates, a slot string
 * and a list of slots.
 */
package com.milevan.app.data.model

data class MemorialInfo(
    val deceased_name: String,
    val memorial_date_hebrew: String?,
    val memorial_date_gregorian: String?,
    val slot_string: String,
    val slots: List<MemorialSlot>
)
