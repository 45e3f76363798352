/*
 * Gson body for adminPinRoom; property names become JSON keys.
 */
package com.milevan.app.data.api

data class PinRoomRequest(
    val room_id: Int,
    val action: String,
)
