/*
 * The network call runs on Dispatchers.IO, and the snackbar, refresh and prompt steps run in the
 * caller's context. Any exception in the sequence ends it with one error message.
 */
package com.milevan.app.ui.room

import androidx.compose.runtime.MutableState
import com.milevan.app.data.model.Assignment
import com.milevan.app.data.model.RoomDetails
import com.milevan.app.util.Gematria
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Takes the chapter, reports it in the snackbar, refreshes the room and prompts to read it now. */
internal suspend fun takeChapterAndRefresh(
    c: Int,
    roomId: Int,
    tIndex: MutableState<Int>,
    snackbarMessage: MutableState<String?>,
    details: MutableState<RoomDetails?>,
    me: MutableState<Int>,
    assignments: MutableState<Map<Pair<Int, Int>, Assignment>>,
    isPinned: MutableState<Boolean>,
    error: MutableState<String?>,
    readNowPromptChapter: MutableState<Int?>,
) {
    try {
        withContext(Dispatchers.IO) { takeChapterAction(roomId, c, tIndex) }
        setSnackbarMessage(snackbarMessage, "לקחת פרק ${Gematria.of(c)}")
        // If the refresh throws after a successful take, the error message replaces the
        // confirmation and no read-now prompt is set.
        refreshRoom(roomId, details, me, assignments, isPinned, tIndex, error)
        // Set last, so the prompt appears only when both the take and the refresh succeed.
        setReadNowPromptChapter(readNowPromptChapter, c)
    } catch (_: Exception) {
        setSnackbarMessage(snackbarMessage, "שגיאה")
    }
}
