/*
 * Marks a chapter of a room complete by posting a ChapterActionRequest with the CSRF token; the
 * response is discarded.
 */
package com.milevan.app.ui.room

import androidx.compose.runtime.MutableState
import com.milevan.app.data.api.ApiClient
import com.milevan.app.data.model.ChapterActionRequest

private suspend fun completeChapter(roomId: Int, ch: Int, tIndex: MutableState<Int>) {
    // tIndex is read once here, so later changes do not affect this request.
    ApiClient.service.completeChapter(
        ApiClient.csrf ?: "",
        ChapterActionRequest(
            roomId,
            tIndex.value,
            ch,
            true
        )
    )
}
