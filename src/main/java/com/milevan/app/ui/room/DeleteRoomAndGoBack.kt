/*
 * Deletes the room on the server off the main thread, then closes the confirm dialog and navigates
 * back; any failure sets a snackbar message instead.
 */
package com.milevan.app.ui.room

import androidx.compose.runtime.MutableState
import com.milevan.app.data.api.ApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun deleteRoomAndGoBack(onBack: () -> Unit, roomId: Int, showDeleteConfirm: MutableState<Boolean>, snackbarMessage: MutableState<String?>, deletingRoom: MutableState<Boolean>) {
    try {
        withContext(Dispatchers.IO) {
            // A null CSRF token is sent as an empty string.
            ApiClient.service.deleteRoom(ApiClient.csrf ?: "", mapOf("room_id" to roomId))
        }
        showDeleteConfirm.value = false
        onBack()
    } catch (e: Exception) {
        snackbarMessage.value = "שגיאה במחיקה"
    } finally {
        // The deleting flag is cleared after both success and failure.
        deletingRoom.value = false
    }
}
