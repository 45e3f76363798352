package com.milevan.app.ui.room

import com.milevan.app.data.api.ApiClient
import com.milevan.app.data.api.PinRoomRequest
import com.milevan.app.data.api.PinRoomResponse

/** Asks the server, as admin, to apply the pin action to this room. */
internal suspend fun sendPinRoom(roomId: Int, targetAction: String): PinRoomResponse =
    ApiClient.service.adminPinRoom(
        ApiClient.csrf ?: "",
        PinRoomRequest(roomId, targetAction)
    )
