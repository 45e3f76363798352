/*
 * Sends a complete-chapter request for one room and chapter, passing true as the request's fourth
 * argument, unlike the nudge and release calls.
 */
package com.milevan.app.ui.room

import androidx.compose.runtime.MutableState
import com.milevan.app.data.api.ApiClient
import com.milevan.app.data.model.ChapterActionRequest
import com.milevan.app.data.model.GenericOk

/**
 * Takes tIndex before c, the reverse of the sibling actions.
 */
internal suspend fun completeChapterAction(
    roomId: Int,
    tIndex: MutableState<Int>,
    c: Int,
): GenericOk {
    return ApiClient.service.completeChapter(
        ApiClient.csrf.orEmpty(),
        ChapterActionRequest(roomId, readTIndex(tIndex), c, true),
    )
}
