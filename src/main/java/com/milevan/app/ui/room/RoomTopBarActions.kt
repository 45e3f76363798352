/*
 * Draws the trailing icons of the room's top bar, choosing which appear from the shared details
 * and isAdmin states. Share builds a plain-text send intent from the loaded details. Leave and
 * delete only set confirmation flags that the caller owns. Pin sets pinBusy and then launches
 * pinRoomRequest in the given scope, passing it the pinned, snackbar and busy states.
 */
package com.milevan.app.ui.room

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.ExitToApp
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.milevan.app.data.model.RoomDetails
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The trailing action icons of the room's top app bar: share, leave, admin pin,
 * and owner delete.
 */
@Composable
fun RowScope.RoomTopBarActions(
    context: Context,
    scope: CoroutineScope,
    roomId: Int,
    details: MutableState<RoomDetails?>,
    showLeaveConfirm: MutableState<Boolean>,
    isAdmin: MutableState<Boolean>,
    pinBusy: MutableState<Boolean>,
    isPinned: MutableState<Boolean>,
    snackbarMessage: MutableState<String>,
    showDeleteConfirm: MutableState<Boolean>,
) {
    fun shareRoom() {
        // Sharing does nothing until room details have loaded.
        val details = details.value ?: return
        val joinCode = details.join_code
        // Invite link carrying the room's join code.
        val deepLink = "https://links.example/room/invite?code=$joinCode"
        val inviteText = "הוזמנת להצטרף לחדר תהילים: ${details.title}\n$deepLink"
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, inviteText)
            putExtra(Intent.EXTRA_SUBJECT, "תהילים: ${details.title}")
        }
        // Wrapping the intent in a chooser shows the system app picker for every share.
        context.startActivity(Intent.createChooser(intent, "שיתוף החדר"))
    }

    fun togglePin() {
        // pinBusy is set before the coroutine starts. A second tap that arrives before the request
        // ends therefore returns here and does not start another request.
        if (pinBusy.value) return
        pinBusy.value = true
        // The action is chosen from the pinned state at tap time: pinned rooms get "unpin", all
        // others get "pin".
        val action = if (isPinned.value) "unpin" else "pin"
        scope.launch {
            pinRoomRequest(roomId, action, isPinned, snackbarMessage, pinBusy)
        }
    }

    // The lambda calls shareRoom, which reads details.value at click time, so it picks up details
    // that load after the first composition.
    val onShareClick = remember(context) { { shareRoom() } }
    IconButton(onClick = onShareClick) { Icon(Icons.Default.Share, contentDescription = "שיתוף") }
    // Leave is offered only to members who are not owners. Owners get delete instead, and null
    // details hide both icons.
    if (details.value?.is_member == true && details.value?.is_owner != true) {
        val onLeaveIconClick = remember { { showLeaveConfirm.value = true } }
        IconButton(onClick = onLeaveIconClick) { Icon(Icons.Default.ExitToApp, contentDescription = "עזיבת חדר") }
    }
    // Admin-only pin toggle.
    if (isAdmin.value) {
        // Keyed on scope and roomId, so a different room or scope gets a fresh click lambda.
        val onPinClick = remember(scope, roomId) { { togglePin() } }
        IconButton(onClick = onPinClick) {
            PinIcon(isPinned)
        }
    }
    if (details.value?.is_owner == true) {
        val onDeleteClick = remember { { showDeleteConfirm.value = true } }
        IconButton(onClick = onDeleteClick) { Icon(Icons.Default.Delete, contentDescription = "מחיקת חדר") }
    }
}
