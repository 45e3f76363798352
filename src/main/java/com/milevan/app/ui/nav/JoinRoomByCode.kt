/*
 * Asks the API service to join a room by code, sending the code as a one-entry map under the key
 * "code" and returning the parsed response.
 */
package com.milevan.app.ui.nav

import com.milevan.app.data.api.ApiClient
import com.milevan.app.data.model.JoinResponse

internal suspend fun joinRoomByCode(code: String): JoinResponse {
    return ApiClient.service.joinByCode(
        ApiClient.csrf ?: "",
        mapOf("code" to code)
    )
}
