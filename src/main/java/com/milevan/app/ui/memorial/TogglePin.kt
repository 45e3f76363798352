/*
 * Sends a pin change for a room off the main thread and reports the result in a snackbar, updating
 * the shared pinned flag only when the server answers ok.
 */
package com.milevan.app.ui.memorial

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun togglePin(
    snackbarHost: SnackbarHostState,
    roomId: Int,
    targetAction: String,
    isPinned: MutableState<Boolean>,
    pinBusy: MutableState<Boolean>,
) {
    try {
        val resp = withContext(Dispatchers.IO) { sendPinRoom(roomId, targetAction) }
        if (resp.ok) {
            // Uses the server's pinned state rather than the requested action.
            isPinned.value = resp.pinned
            snackbarHost.showSnackbar(if (resp.pinned) "החדר ננעץ לראש הפיד" else "הנעיצה בוטלה")
        } else {
            snackbarHost.showSnackbar("שגיאה: ${resp.error ?: ""}")
        }
    } catch (e: Exception) {
        snackbarHost.showSnackbar("שגיאה")
    } finally {
        // Runs whatever the outcome, so the busy flag is always cleared.
        pinBusy.value = false
    }
}
