/*
 * Groups one room's details, its assignment list and the me value.
 */
package com.milevan.app.data.model

data class RoomShowResponse(
    val room: RoomDetails,
    val assignments: List<Assignment>,
    val me: Int
)
