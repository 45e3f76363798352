package com.milevan.app.ui.memorial

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.milevan.app.data.model.Assignment
import com.milevan.app.data.model.MemorialSlot
import com.milevan.app.data.model.RoomDetails
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun releaseMemorialSlot(
    snackbar: SnackbarHostState,
    roomId: Int,
    slot: MemorialSlot,
    selectedSlot: MutableState<MemorialSlot?>,
    roomDetails: MutableState<RoomDetails?>,
    myUserId: MutableState<Int>,
    assignmentsBySlot: MutableState<Map<Int, Assignment>>,
    error: MutableState<String>
) {
    try {
        // Runs the release on the IO dispatcher, off the caller's thread.
        withContext(Dispatchers.IO) {
            releaseChapter(roomId, slot)
        }
        // Cleared only after the release returns, so a failed release keeps the selection.
        selectedSlot.value = null
        refresh(roomId, roomDetails, myUserId, assignmentsBySlot, error)
        // showSnackbar suspends until dismissed, so it comes last to avoid delaying the refresh.
        snackbar.showSnackbar("שחררת את החלק")
    } catch (e: Exception) {
        snackbar.showSnackbar("שגיאה")
    }
}
