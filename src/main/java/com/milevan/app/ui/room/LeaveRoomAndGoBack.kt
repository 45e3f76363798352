/*
 * Asks the server to remove the user from the room on the IO dispatcher; on success it closes the
 * confirm dialog and goes back, otherwise it sets a snackbar error.
 */
package com.milevan.app.ui.room

import androidx.compose.runtime.MutableState
import com.milevan.app.data.api.ApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun leaveRoomAndGoBack(onBack: () -> Unit, roomId: Int, showLeaveConfirm: MutableState<Boolean>, snackbarMessage: MutableState<String?>, leaving: MutableState<Boolean>) {
    try {
        withContext(Dispatchers.IO) {
            ApiClient.service.leaveRoom(ApiClient.csrf ?: "", mapOf("room_id" to roomId))
        }
        // Runs only after leaveRoom returns without throwing.
        showLeaveConfirm.value = false
        onBack()
    } catch (e: Exception) {
        snackbarMessage.value = "שגיאה בפרישה"
    } finally {
        // The leaving flag is always reset, even after an exception.
        leaving.value = false
    }
}
