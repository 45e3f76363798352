package com.milevan.app.data.model

// MARK: - Chapter Actions
data class ChapterActionRequest(
    val room_id: Int,
    val tehillim_index: Int,
    val chapter: Int,
    val done: Boolean? = null
)
