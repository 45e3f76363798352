package com.milevan.app.ui.memorial

import com.milevan.app.data.api.ApiClient
import com.milevan.app.data.model.MemorialSlot
import com.milevan.app.data.model.TakeRequest
import com.milevan.app.data.model.TakeResponse

suspend fun takeChapter(
    roomId: Int,
    slot: MemorialSlot
): TakeResponse {
    val service = ApiClient.service
    val csrf = ApiClient.csrf.orEmpty()
    // Sends a one-element list holding the slot index plus one, so slot index 0 goes out as 1.
    return service.takeChapters(csrf, TakeRequest(roomId, 0, listOf(slot.index + 1)))
}
