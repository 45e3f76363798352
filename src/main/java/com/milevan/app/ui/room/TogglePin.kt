/*
 * Sends a pin action on Dispatchers.IO and reports the result through Compose state. isPinned
 * takes the server's value only when res.ok.
 */
package com.milevan.app.ui.room

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun pinRoomRequest(
    roomId: Int,
    targetAction: String,
    isPinned: MutableState<Boolean>,
    snackbarMessage: MutableState<in String>,
    pinBusy: MutableState<Boolean>
) {
    try {
        val res = withContext(Dispatchers.IO) {
            sendPinRoom(roomId, targetAction)
        }
        if (res.ok) {
            isPinned.value = res.pinned
            snackbarMessage.value = if (res.pinned) "החדר ננעץ לראש הפיד" else "הנעיצה בוטלה"
        } else {
            snackbarMessage.value = "שגיאה: ${res.error.orEmpty()}"
        }
    } catch (e: Exception) {
        snackbarMessage.value = "שגיאה"
    } finally {
        // This runs after success, failure or exception, so pinBusy is always cleared.
        pinBusy.value = false
    }
}
