/*
 * Takes a single chapter by wrapping c in a one-element list for the takeChapters endpoint.
 */
package com.milevan.app.ui.room

import androidx.compose.runtime.MutableState
import com.milevan.app.data.api.ApiClient
import com.milevan.app.data.model.TakeRequest
import com.milevan.app.data.model.TakeResponse

/**
 * Returns the TakeResponse as is and lets failures reach the caller.
 */
internal suspend fun takeChapterAction(
    roomId: Int,
    c: Int,
    tIndex: MutableState<Int>,
): TakeResponse =
    ApiClient.service.takeChapters(
        ApiClient.csrf.orEmpty(),
        TakeRequest(roomId, readTIndex(tIndex), listOf(c)),
    )
