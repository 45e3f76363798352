/*
 * Sends a request that marks one memorial slot's chapter as complete in a room and returns the
 * server's reply.
 */
package com.milevan.app.ui.memorial

import com.milevan.app.data.api.ApiClient
import com.milevan.app.data.model.ChapterActionRequest
import com.milevan.app.data.model.GenericOk
import com.milevan.app.data.model.MemorialSlot

suspend fun completeChapter(roomId: Int, slot: MemorialSlot): GenericOk {
    // The chapter number sent is slot.index + 1, so index 0 goes out as 1.
    return ApiClient.service.completeChapter(
        ApiClient.csrf.orEmpty(),
        ChapterActionRequest(roomId, 0, slot.index + 1, true)
    )
}
