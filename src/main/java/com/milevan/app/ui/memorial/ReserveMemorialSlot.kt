package com.milevan.app.ui.memorial

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun releaseMemorialSlot(
    snackbar: SnackbarHostState,
    roomId: Int,
    slot: com.milevan.app.data.model.MemorialSlot,
    selectedSlot: androidx.compose.runtime.MutableState<com.milevan.app.data.model.MemorialSlot?>,
    roomDetails: androidx.compose.runtime.MutableState<com.milevan.app.data.model.RoomDetails?>,
    myUserId: androidx.compose.runtime.MutableState<Int>,
    assignmentsBySlot: androidx.compose.runtime.MutableState<Map<Int, com.milevan.app.data.model.Assignment>>,
    error: androidx.compose.runtime.MutableState<String>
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
