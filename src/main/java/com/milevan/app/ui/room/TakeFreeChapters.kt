/*
 * Suspends while the API service takes the given chapters in a room. The index comes from
 * tIndex.value at call time. The stored CSRF token, or orEmpty's result when it is null, goes with
 * the request.
 */
package com.milevan.app.ui.room

import androidx.compose.runtime.MutableState
import com.milevan.app.data.api.ApiClient
import com.milevan.app.data.model.TakeRequest
import com.milevan.app.data.model.TakeResponse

/** Takes [freeChapters] in the room for the current tIndex. */
internal suspend fun takeFreeChapters(roomId: Int, freeChapters: List<Int>, tIndex: MutableState<Int>): TakeResponse {
    return ApiClient.service.takeChapters(ApiClient.csrf.orEmpty(), TakeRequest(roomId, tIndex.value, freeChapters))
}
