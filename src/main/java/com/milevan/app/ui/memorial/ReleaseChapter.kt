/*
 * Sends a request that releases one memorial slot's chapter in a room and returns the server's
 * reply.
 */
package com.milevan.app.ui.memorial

import com.milevan.app.data.api.ApiClient
import com.milevan.app.data.model.ChapterActionRequest
import com.milevan.app.data.model.GenericOk
import com.milevan.app.data.model.MemorialSlot

suspend fun releaseChapter(roomId: Int, slot: MemorialSlot): GenericOk {
    // This is built like the complete request but without the trailing true flag.
    return ApiClient.service.releaseChapter(
        ApiClient.csrf.orEmpty(),
        ChapterActionRequest(roomId, 0, slot.index + 1)
    )
}
