/*
 * One slot: its index, a letter with its name, a verse start and end, and a neshama flag.
 */
package com.milevan.app.data.model

data class MemorialSlot(
    val index: Int,
    val letter: String,
    val letter_name: String,
    val verse_start: Int,
    val verse_end: Int,
    val is_neshama: Boolean
)
