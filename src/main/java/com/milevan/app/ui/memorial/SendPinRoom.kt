/*
 * Sends an admin request to pin or unpin a room, passing the client's stored CSRF token with it.
 */
package com.milevan.app.ui.memorial

import com.milevan.app.data.api.ApiClient
import com.milevan.app.data.api.PinRoomRequest
import com.milevan.app.data.api.PinRoomResponse

internal suspend fun sendPinRoom(
    roomId: Int,
    targetAction: String,
): PinRoomResponse {
    val csrf = ApiClient.csrf ?: ""
    return ApiClient.service.adminPinRoom(csrf, PinRoomRequest(roomId, targetAction))
}
