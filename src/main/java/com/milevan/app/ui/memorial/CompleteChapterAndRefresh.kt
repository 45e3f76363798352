/*
 * Completes a chapter off the main thread, then on success gives haptic feedback, clears the
 * selection, reloads room state and confirms with a snackbar. Any exception from these steps ends
 * in a generic error snackbar instead.
 */
package com.milevan.app.ui.memorial

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import com.milevan.app.data.model.Assignment
import com.milevan.app.data.model.MemorialSlot
import com.milevan.app.data.model.RoomDetails
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun completeChapterAndRefresh(
    haptic: HapticFeedback,
    snackbarHost: SnackbarHostState,
    roomId: Int,
    slot: MemorialSlot,
    selectedSlot: MutableState<MemorialSlot?>,
    details: MutableState<RoomDetails?>,
    me: MutableState<Int?>,
    assignmentsBySlot: MutableState<Map<Int, Assignment>>,
    error: MutableState<String?>
) {
    try {
        // The reply is discarded, so only whether the call throws decides which branch runs.
        withContext(Dispatchers.IO) { completeChapter(roomId, slot) }
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        selectedSlot.value = null
        // The four state holders are passed through so refresh can reload them.
        refresh(roomId, details, me, assignmentsBySlot, error)
        // showSnackbar suspends until the snackbar is dismissed, so this function returns only
        // after that.
        snackbarHost.showSnackbar("חלקך הושלם — תזכה למצווה")
    } catch (e: Exception) {
        snackbarHost.showSnackbar("שגיאה")
    }
}
