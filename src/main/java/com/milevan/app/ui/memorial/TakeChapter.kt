/*
 * Requests that the signed-in user take a single slot's chapter, returning the server's take
 * response.
 */
package com.milevan.app.ui.memorial

import com.milevan.app.data.api.ApiClient
import com.milevan.app.data.model.MemorialSlot
import com.milevan.app.data.model.TakeRequest
import com.milevan.app.data.model.TakeResponse

suspend fun takeChapter(
    roomId: Int,
    slot: MemorialSlot
): TakeResponse {
    // The one-based number slot.index + 1 is wrapped in a one-item list.
    return ApiClient.service.takeChapters(ApiClient.csrf.orEmpty(), TakeRequest(roomId, 0, listOf(slot.index + 1)))
}
