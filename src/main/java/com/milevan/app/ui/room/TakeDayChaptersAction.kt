/*
 * Takes all the chapters of one day in a room for the current user when invoked, and serves as a
 * click handler object. It checks that the room is open, then hands perform the shared screen
 * states and a request that takes the given chapters at the current tIndex.
 */
package com.milevan.app.ui.room

import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import com.milevan.app.data.api.ApiClient
import com.milevan.app.data.model.Assignment
import com.milevan.app.data.model.RoomDetails
import com.milevan.app.data.model.TakeRequest
import kotlinx.coroutines.CoroutineScope

internal class TakeDayChaptersAction(
    private val room: RoomDetails,
    private val day: Int,
    private val roomId: Int,
    private val chapters: List<Int>,
    private val tIndex: MutableState<Int>,
    private val scope: CoroutineScope,
    private val haptic: HapticFeedback,
    private val snackbarMessage: MutableState<String>,
    private val details: MutableState<RoomDetails?>,
    private val me: MutableState<Int?>,
    private val assignments: MutableState<Map<Pair<Int, Int>, Assignment>>,
    private val isPinned: MutableState<Boolean>,
    private val error: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Does nothing while the room is not open, so perform is never called and no request is
        // made.
        if (!room.is_open()) return
        // The request lambda reads tIndex.value only when it runs, so it uses the value current at
        // that moment; the message names the day through DayNames.
        perform(
            scope, haptic, snackbarMessage, roomId, details, me, assignments, isPinned, tIndex, error,
            { ApiClient.service.takeChapters(ApiClient.csrf.orEmpty(), TakeRequest(roomId, tIndex.value, chapters)) },
            "לקחת את ${DayNames[day]}",
        )
    }
}
