/*
 * Room creation result; room id, join code and error default to null.
 */
package com.milevan.app.data.model

data class CreateRoomResponse(
    val ok: Boolean,
    val room_id: Int? = null,
    val join_code: String? = null,
    val error: String? = null
)
