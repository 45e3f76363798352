/*
 * Takes a chapter off the main thread, then on success vibrates, clears the selection, refreshes
 * room state and shows a snackbar naming the slot's letter. Any exception goes to one generic
 * error snackbar.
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

/**
 * Parameter order puts slot before roomId, the reverse of completeChapterAndRefresh, so positional
 * calls must not be swapped.
 */
suspend fun takeChapterAndRefresh(
    haptic: HapticFeedback,
    snackbarHost: SnackbarHostState,
    slot: MemorialSlot,
    roomId: Int,
    selectedSlot: MutableState<MemorialSlot?>,
    details: MutableState<RoomDetails?>,
    me: MutableState<Int?>,
    assignmentsBySlot: MutableState<Map<Int, Assignment>>,
    error: MutableState<String?>
) {
    try {
        withContext(Dispatchers.IO) {
            // The TakeResponse is ignored, so success means only that no exception was thrown.
            takeChapter(roomId, slot)
        }
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        selectedSlot.value = null
        refresh(roomId, details, me, assignmentsBySlot, error)
        // The message interpolates slot.letter_name, the taken slot's letter.
        snackbarHost.showSnackbar("לקחת את אות ${slot.letter_name}")
    } catch (e: Exception) {
        snackbarHost.showSnackbar("שגיאה")
    }
}
