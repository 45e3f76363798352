/*
 * Calls the service's nudge endpoint for one chapter in a room, with the CSRF token and a request
 * built from roomId, tIndex and c.
 */
package com.milevan.app.ui.room

import androidx.compose.runtime.MutableState
import com.milevan.app.data.api.ApiClient
import com.milevan.app.data.model.ChapterActionRequest
import com.milevan.app.data.model.GenericOk

internal suspend fun nudgeChapterAction(
    roomId: Int,
    c: Int,
    tIndex: MutableState<Int>,
): GenericOk {
    // A null CSRF token becomes an empty string instead of stopping the call.
    return ApiClient.service.nudge(
        ApiClient.csrf.orEmpty(),
        ChapterActionRequest(roomId, readTIndex(tIndex), c),
    )
}
