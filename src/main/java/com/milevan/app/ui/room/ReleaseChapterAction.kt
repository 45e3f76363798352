package com.milevan.app.ui.room

import androidx.compose.runtime.MutableState
import com.milevan.app.data.api.ApiClient
import com.milevan.app.data.model.ChapterActionRequest

internal suspend fun releaseChapterAction(
    roomId: Int,
    c: Int,
    tIndex: MutableState<Int>,
) {
    // tIndex is read at call time. A null csrf token becomes an empty string.
    ApiClient.service.releaseChapter(
        ApiClient.csrf.orEmpty(),
        ChapterActionRequest(roomId, readTIndex(tIndex), c),
    )
}
