/*
 * Leaves a room through the API off the main thread, then hides the confirmation and leaves the
 * screen; on any exception it shows an error snackbar instead.
 */
package com.milevan.app.ui.memorial

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.milevan.app.data.api.ApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun confirmLeaveRoom(
    onBack: () -> Unit,
    snackbarHost: SnackbarHostState,
    roomId: Int,
    showLeaveConfirm: MutableState<Boolean>,
    leaving: MutableState<Boolean>,
) {
    try {
        withContext(Dispatchers.IO) {
            ApiClient.service.leaveRoom(ApiClient.csrf ?: "", mapOf("room_id" to roomId))
        }
        // Only reached when the request did not throw, so on failure the dialog stays open.
        showLeaveConfirm.value = false
        onBack()
    } catch (_: Exception) {
        snackbarHost.showSnackbar("שגיאה בפרישה")
    } finally {
        // Cleared on success and failure alike, so the busy label always resets.
        leaving.value = false
    }
}
