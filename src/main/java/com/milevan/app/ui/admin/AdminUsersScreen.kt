/*
 * Shows an admin screen that lists every user from the admin API and lets the admin delete another
 * user after confirming. When the screen opens, a single LaunchedEffect runs load(). It fetches
 * the user list first, then the current user's id and the CSRF token. Rows are drawn by UserRow,
 * and the delete icon stores the chosen user in confirmDelete, which opens the dialog. Confirming
 * runs deleteUser, which needs the token that load() put on ApiClient, and then drops the row from
 * local state. The users, err, me, confirmDelete and deleting states drive which branch and which
 * controls are rendered.
 */
package com.milevan.app.ui.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.milevan.app.data.api.ApiClient
import com.milevan.app.data.model.AdminUser

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * ניהול משתמשים (מנהל).
 */
@Composable
fun AdminUsersScreen(onBack: () -> Unit) {
    // Null means the list has not loaded yet, which is not the same as an empty list; the when
    // block below tells loading from loaded by this.
    var users by remember { mutableStateOf<List<AdminUser>?>(null) }
    var err by remember { mutableStateOf<String?>(null) }
    // Stays 0 until me() succeeds, so until then every row whose id is not 0 shows the delete
    // button.
    var me by remember { mutableStateOf(0) } // כדי לא להציע "מחיקה" על עצמי
    // Any non-null value opens the confirmation dialog for that user, and setting it back to null
    // closes the dialog.
    var confirmDelete by remember { mutableStateOf<AdminUser?>(null) }
    // True while the delete request is running; it blocks dialog dismissal, disables both dialog
    // buttons and swaps the confirm label for a spinner.
    var deleting by remember { mutableStateOf(false) }
    val snack = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()

    // If the first request fails, err is set and the function returns early, so me and csrf are
    // never fetched; a failure in the second request is swallowed, leaving the list shown and me
    // and csrf unchanged.
    suspend fun load() {
        try {
            val r = withContext(Dispatchers.IO) { ApiClient.service.adminUsers() }
            users = r.users
        } catch (e: Exception) {
            err = "שגיאה בטעינה: ${e.message}"
            return
        }
        try {
            val m = withContext(Dispatchers.IO) { ApiClient.service.me() }
            me = m.user?.id ?: 0
            // The token is kept on ApiClient and read later by deleteUser, so deleting depends on
            // this step having run.
            ApiClient.csrf = m.csrf
        } catch (e: Exception) { /* לא קריטי */ }
    }

    // Errors from the request itself are not caught here and reach the catch around the call in
    // the dialog. The success snackbar runs in its own coroutine, so the row goes and the dialog
    // closes without waiting for it to be dismissed.
    suspend fun deleteUser(u: AdminUser) {
        // Sends the stored token, falling back to orEmpty when it is null, with a body map that
        // holds only the user's id.
        val r = withContext(Dispatchers.IO) { ApiClient.service.adminDeleteUser(ApiClient.csrf.orEmpty(), mapOf("user_id" to u.id)) }
        if (r.ok) {
            scope.launch { snack.showSnackbar("המשתמש ${u.display_name} נמחק") }
            // Filters the list in place instead of reloading it, so the title count derived from
            // users.size drops right away, for example from 12 to 11.
            users = users?.filter { it.id != u.id }
        } else {
            // showSnackbar suspends until the snackbar goes away, so the caller's finally block,
            // and with it the dialog closing, waits until then.
            snack.showSnackbar(r.error ?: "שגיאה במחיקת המשתמש")
        }
    }

    // The Unit key runs load() once when the screen enters composition, not on each recomposition.
    LaunchedEffect(Unit) { load() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(users?.let { "ניהול משתמשים · ${it.size}" } ?: "ניהול משתמשים") },
                navigationIcon = { IconButton(onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "חזרה") } },
            )
        },
        snackbarHost = { SnackbarHost(snack) },
    ) { pad ->
        Box(Modifier.padding(pad).fillMaxSize()) {
            // err is set only when the first request fails, and users stays null in that case, so
            // the else branch is reached only with a loaded list; that is what makes users!! below
            // hold.
            when {
                users == null && err == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
                err != null -> Text(err!!, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(20.dp))
                else -> LazyColumn(contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Keying rows by id keeps each row's identity stable when a row is removed.
                    items(users!!, key = { it.id }) { u ->
                        UserRow(u, canDelete = u.id != me, onDelete = { confirmDelete = u })
                    }
                }
            }
        }
    }

    confirmDelete?.let { t ->
        AlertDialog(
            onDismissRequest = { if (!deleting) confirmDelete = null },
            title = { Text("מחיקת ${t.display_name}") },
            text = { Text("זה ימחוק את המשתמש מהמערכת. אי אפשר לבטל.") },
            confirmButton = {
                Button(
                    enabled = !deleting,
                    onClick = {
                        deleting = true
                        scope.launch {
                            // The finally block resets deleting and closes the dialog after
                            // success, after an API error and after a thrown exception alike.
                            try {
                                deleteUser(t)
                            } catch (e: Exception) {
                                // This snackbar suspends like the one in deleteUser, so the dialog
                                // stays open with its spinner until the message goes away.
                                snack.showSnackbar(e.message ?: "שגיאה במחיקת המשתמש")
                            } finally {
                                deleting = false
                                confirmDelete = null
                            }
                        }
                    },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFFE0245E),
                    ),
                ) {
                    if (deleting) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp, color = Color.White)
                    else Text("מחק משתמש")
                }
            },
            dismissButton = { TextButton(enabled = !deleting, onClick = { confirmDelete = null }) { Text("ביטול") } },
        )
    }
}

/**
 * Admin status wins over guest status in both the avatar colour and the tag, because is_admin is
 * tested first in each when.
 */
@Composable
private fun UserRow(u: AdminUser, canDelete: Boolean, onDelete: () -> Unit) {
    OutlinedCard(Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp)) {
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            // RoundedCornerShape(50) rounds each corner by 50 percent, which turns the 40dp square
            // into a circle.
            Box(
                Modifier.size(40.dp).background(
                    when {
                        u.is_admin -> MaterialTheme.colorScheme.primary
                        u.is_guest -> Color(0xFFFFB020)
                        else -> MaterialTheme.colorScheme.surfaceVariant
                    },
                    RoundedCornerShape(50),
                ),
                contentAlignment = Alignment.Center,
            ) {
                // take(1) shows the first character of display_name, and an empty name gives an
                // empty avatar.
                Text(u.display_name.take(1), color = if (u.is_admin || u.is_guest) Color.White else MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.titleMedium)
            }
            Spacer(Modifier.width(12.dp))
            // weight(1f) takes the leftover width, pushing the id and the delete button to the end
            // of the row.
            Column(Modifier.weight(1f)) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(u.display_name, style = MaterialTheme.typography.titleSmall)
                    // This when has no else branch, so a user who is neither admin nor guest gets
                    // no tag.
                    when {
                        u.is_admin -> Tag("מנהל", MaterialTheme.colorScheme.primary, Color.White)
                        u.is_guest -> Tag("אורח", Color(0xFFFFF7E6), Color(0xFF7A4C00))
                    }
                }
                Text("@${u.username}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                Text(
                    "פתח ${u.rooms_owned} · חבר ב-${u.rooms_member} · לקח ${u.chapters_taken} פרקים (${u.chapters_done} הושלמו)",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            Text(
                "#${u.id}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
            // When canDelete is false, the spacer and the button are both left out.
            if (canDelete) {
                Spacer(Modifier.width(4.dp))
                IconButton(onDelete) {
                    Icon(Icons.Filled.Delete, "מחיקת משתמש", tint = Color(0xFFFF6B8F))
                }
            }
        }
    }
}

/**
 * Draws a pill-shaped label sized to its text, with the 50 percent corners applied to the padded
 * box.
 */
@Composable
private fun Tag(text: String, bg: Color, fg: Color) =
    Box(Modifier.background(bg, RoundedCornerShape(50)).padding(horizontal = 8.dp, vertical = 1.dp)) {
        Text(text, color = fg, style = MaterialTheme.typography.labelSmall)
    }
