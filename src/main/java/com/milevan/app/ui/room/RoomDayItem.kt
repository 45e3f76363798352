/*
 * Draws one day row of a room's chapter list. It maps the index to a day number and looks up that
 * day's chapters in WeeklyDays. DayCard then gets those chapters, a status lookup and a
 * take-action callback, and both share the screen's MutableState objects.
 */
package com.milevan.app.ui.room

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.hapticfeedback.HapticFeedback
import com.milevan.app.data.model.Assignment
import com.milevan.app.data.model.RoomDetails
import kotlinx.coroutines.CoroutineScope

class RoomDayItem(
    private val items: List<*>,
    private val details: RoomDetails,
    private val scope: CoroutineScope,
    private val haptic: HapticFeedback,
    private val roomId: Int,
    private val tIndex: MutableState<Int>,
    private val assignments: MutableState<Map<Pair<Int, Int>, Assignment>>,
    private val me: MutableState<Int?>,
    private val snackbarMessage: MutableState<String>,
    private val detailsState: MutableState<RoomDetails?>,
    private val isPinned: MutableState<Boolean>,
    private val error: MutableState<String?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, i: Int) {
        // Throws if the element at i is not an Int.
        val dayNum = items[i] as Int
        // The !! throws when WeeklyDays has no entry for this day.
        val chs = WeeklyDays[dayNum]!!
        // Remembered without keys, so one lookup lasts while this item stays composed; it holds
        // the state objects rather than their current values.
        val statusOf = remember { ChapterStatusLookup(tIndex, assignments, me) }
        // Rebuilt only when a key changes; value changes in the MutableState arguments do not
        // rebuild it.
        val actionCallback =
            remember(details, scope, haptic, roomId, chs, dayNum) {
                TakeDayChaptersAction(
                    details,
                    dayNum,
                    roomId,
                    chs,
                    tIndex,
                    scope,
                    haptic,
                    snackbarMessage,
                    detailsState,
                    me,
                    assignments,
                    isPinned,
                    error,
                )
            }
        DayCard(dayNum, chs, statusOf, actionCallback)
    }
}
