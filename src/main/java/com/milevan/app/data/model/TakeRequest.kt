/*
 * Names a room, a tehillim_index and the list of chapter numbers being requested.
 */
package com.milevan.app.data.model

data class TakeRequest(
    val room_id: Int,
    val tehillim_index: Int,
    val chapters: List<Int>
)
