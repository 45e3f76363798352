/*
 * Shows the user's notifications in a list, loads them once from the server, and lets each nudge
 * be answered as completed or released. The screen keeps the list and an error message in
 * MutableState objects and passes them down, so loadNotifications and respond write straight into
 * what the screen reads. respond sends the request on the screen's coroutine scope, then reloads
 * the list, then shows a snackbar, in that order. NotifRow draws one notification card and offers
 * the two buttons only for an unresolved nudge.
 */
package com.milevan.app.ui.notifications

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.milevan.app.data.api.ApiClient
import com.milevan.app.data.model.Notification
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * התראות: תזכורות על פרקים שלקחתי; לכל אחת אפשר לסמן שהפרק הושלם או לשחרר אותו.
 */
@Composable
fun NotificationsScreen() {
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    // items and error are plain MutableState objects rather than delegated vars because they are
    // handed to loadNotifications and respond, which replace their values from coroutines.
    val items = remember { mutableStateOf<List<Notification>>(emptyList()) }
    val error = remember { mutableStateOf<String?>(null) }
    // loaded stays false until the first load has finished, whether it succeeded or failed, so the
    // spinner shows only before that first answer.
    var loaded by remember { mutableStateOf(false) }

    // Keyed on Unit, the load runs once when the screen enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) {
        loadNotifications(items, error)
        loaded = true
    }

    Scaffold(
        topBar = { TopAppBar(title = { Text("התראות") }) },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { pad ->
        Box(Modifier.padding(pad).fillMaxSize()) {
            val list = items.value
            // The order of the branches matters: an error wins over everything, even over a list
            // loaded earlier; before the first load finishes the spinner shows; a loaded empty
            // list shows the empty message.
            when {
                error.value != null -> Text(error.value!!, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(20.dp))
                !loaded -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
                list.isEmpty() -> Text("אין התראות", color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(20.dp))
                else -> {
                    // Remembered on the list, so a reload that produces a new list builds a new
                    // content object, while recompositions with the same list reuse the old one.
                    val content = remember(list) { NotificationsItemContent(list, scope, snackbar, items, error) }
                    LazyColumn(contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        items(
                            count = list.size,
                            key = NotificationsItemKey({ it.id }, list),
                            contentType = NotificationsItemContentType(NotificationsDefaultContentType, list),
                        ) { index -> with(content) { Content(index) } }
                    }
                }
            }
        }
    }
}

// Listing also marks the notifications seen on the server.
private suspend fun loadNotifications(items: MutableState<List<Notification>>, error: MutableState<String?>) {
    try {
        // The request runs on the IO dispatcher; the result is assigned to items after withContext
        // returns, on the caller's context.
        items.value = withContext(Dispatchers.IO) { ApiClient.service.notifications().notifications }
        // A successful load clears any earlier error, so the list shows again after a failed load.
        error.value = null
    } catch (e: Exception) {
        // On failure items keeps its previous value and only the error is set, which the screen
        // then shows in place of the list.
        error.value = "שגיאה בטעינת ההתראות"
    }
}

/**
 * Sends "complete" or "release" for a nudge, reloads the list (the answered one comes back
 * resolved) and shows the server's answer.
 */
internal fun respond(
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
    items: MutableState<List<Notification>>,
    error: MutableState<String?>,
    notifId: Int,
    action: String,
) {
    scope.launch {
        val message = try {
            val r = withContext(Dispatchers.IO) { requestNudgeResponse(notifId, action) }
            when {
                // The checks run in order, and the first failing one picks the message: for
                // example, ok true with room_open false gives the closed-room text even if
                // action_applied is also false.
                !r.ok -> r.error ?: "שגיאה"
                !r.room_open -> "החדר כבר סגור"
                !r.action_applied -> "הפרק כבר לא רשום עליך"
                // Any action other than complete that passes all the checks gets the released
                // message.
                action == "complete" -> "הפרק סומן כהושלם ✓"
                else -> "הפרק שוחרר"
            }
        } catch (e: Exception) {
            "שגיאת רשת"
        }
        // Reloads even after a failed request, so the list matches the server either way; the
        // snackbar is shown only after the reload has finished.
        loadNotifications(items, error)
        snackbar.showSnackbar(message)
    }
}

@Composable
internal fun NotifRow(n: Notification, onComplete: () -> Unit, onRelease: () -> Unit) {
    OutlinedCard(Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp)) {
        Column(Modifier.padding(14.dp)) {
            Text(
                if (n.type == "nudge") "${n.sender_name ?: "חבר"} שלח/ה לך תזכורת" else n.type,
                style = MaterialTheme.typography.titleSmall,
            )
            Text(
                listOfNotNull(n.room_title, n.chapter?.let { "פרק $it" }).joinToString(" · "),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            // A resolved notification shows the handled mark and no buttons, whatever its type;
            // only unresolved nudges get the buttons.
            if (n.resolved_at != null) {
                Text("טופל ✓", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium)
            } else if (n.type == "nudge") {
                Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = onComplete) { Text("הושלם") }
                    OutlinedButton(onClick = onRelease) { Text("שחרר") }
                }
            }
        }
    }
}
