/*
 * Builds the room's right-hand top-bar buttons and the share intent they send. Which buttons
 * appear is decided from state read at composition: share always shows, leave shows for members
 * who are not owners, pin shows for admins, and delete shows for owners. Leave and delete only set
 * confirmation flags owned by the caller, while pin sends its request in the given scope and
 * reports the outcome through the snackbar. The shared pinBusy flag keeps pin requests from
 * overlapping.
 */
package com.milevan.app.ui.memorial

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.ExitToApp
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.milevan.app.data.model.RoomDetails
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/* ── Top-bar actions row (right side) ──────────────────────────────────── */

@Composable
internal fun RowScope.MilevanTopBarActions(
    context: Context,
    scope: CoroutineScope,
    roomId: Int,
    details: MutableState<RoomDetails?>,
    showLeaveConfirm: MutableState<Boolean>,
    isAdmin: MutableState<Boolean>,
    pinBusy: MutableState<Boolean>,
    isPinned: MutableState<Boolean>,
    snackbarHost: SnackbarHostState,
    showDeleteConfirm: MutableState<Boolean>,
) {
    // Share invite
    IconButton(onClick = {
        val d = details.value ?: return@IconButton
        context.startActivity(Intent.createChooser(memorialShareIntent(d), "שיתוף החדר"))
    }) {
        Icon(Icons.Default.Share, contentDescription = "שיתוף")
    }

    // Leave room (non-owners only)
    val d = details.value
    // When details are null, the safe call yields null, which is not true, so the button is
    // hidden.
    if (d?.is_member == true && !d.is_owner) {
        IconButton(onClick = { showLeaveConfirm.value = true }) {
            Icon(Icons.Default.ExitToApp, contentDescription = "עזוב חדר")
        }
    }

    // Pin/unpin (admins only)
    if (isAdmin.value) {
        // pinBusy is set before launching and cleared in finally, so a second tap during a request
        // returns early and a failed request still frees the button. The endpoint follows the
        // current state: pinned true sends unpin.
        IconButton(
            onClick = {
                if (pinBusy.value) return@IconButton
                pinBusy.value = true
                val endpoint = if (isPinned.value) "unpin" else "pin"
                scope.launch {
                    try {
                        val resp = sendPinRoom(roomId, endpoint)
                        // The state is taken from the response's pinned flag, not from the
                        // endpoint that was asked for.
                        isPinned.value = resp.pinned
                        // A response error replaces the success text, even though isPinned has
                        // already been updated.
                        snackbarHost.showSnackbar(resp.error ?: if (resp.pinned) "החדר ננעץ לראש הפיד" else "הנעיצה בוטלה")
                    } catch (e: Exception) {
                        snackbarHost.showSnackbar("שגיאה: ${e.message}")
                    } finally {
                        pinBusy.value = false
                    }
                }
            }
        ) {
            PinIcon(isPinned)
        }
    }

    // Delete room (owner only)
    if (d?.is_owner == true) {
        // Owners get delete in place of leave, since the leave branch excludes them.
        IconButton(onClick = { showDeleteConfirm.value = true }) {
            Icon(Icons.Default.DeleteForever, contentDescription = "מחק חדר")
        }
    }
}

/** The invite to share: the link DeepLink accepts, with the room's join code. */
internal fun memorialShareIntent(d: RoomDetails): Intent {
    val inviteUrl = "https://links.example/room/invite?code=${d.join_code}"
    val memorial = d.memorial
    // With memorial data, the text names the deceased. Without it, a shorter line with the room
    // title is used, and the subject falls back to the title the same way.
    val text = memorial?.let {
        "שלום לקרובים ולחברים,\n\n" +
        "הוזמנת להצטרף לקריאת תהילים משותפת לעילוי נשמת ${it.deceased_name}.\n" +
        "כל אחד יקרא חלק קטן מפרק קי\"ט בתהילים, לפי אותיות השם.\n\n" +
        "להצטרפות בקליק:\n$inviteUrl"
    } ?: "הוזמנת לחדר תהילים: ${d.title}\n$inviteUrl"
    // A plain-text ACTION_SEND intent can be taken by any sharing app, and the share button wraps
    // it in a chooser.
    return Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, text)
        putExtra(Intent.EXTRA_SUBJECT, "תהילים לעילוי נשמת ${memorial?.deceased_name ?: d.title}")
    }
}
