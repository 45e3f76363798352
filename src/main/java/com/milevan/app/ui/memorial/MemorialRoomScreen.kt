/*
 * Renders one memorial room and lets the user claim, finish or release its slots.
 * MemorialRoomScreen keeps all state in remembered Compose values. A full load through refresh
 * fills the room details, the user's id and a map from slot index to assignment; a 5-second loop
 * then replaces only that map from a lighter status call. Tapping a tile in the grid of
 * MemorialSlotTile selects a slot, which opens a bottom sheet. The sheet fetches its verses
 * lazily, and its action buttons call the server and then rerun the full refresh. Pin, share,
 * leave and admin-only delete sit in the top bar; leave and delete go through confirmation dialogs
 * that cannot be dismissed while their request runs.
 */
package com.milevan.app.ui.memorial

import android.content.Intent
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.milevan.app.data.api.ApiClient
import com.milevan.app.data.model.Assignment
import com.milevan.app.data.model.MemorialSlot
import com.milevan.app.data.model.RoomDetails
import com.milevan.app.ui.theme.PrimarySoft
import com.milevan.app.ui.theme.Success
import com.milevan.app.ui.theme.SuccessSoft
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Memorial room: a grid of letter slots; tapping a slot opens a sheet with its verses and
 *  the claim / done / release actions. Assignments are polled every 5 seconds. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MemorialRoomScreen(roomId: Int, onBack: () -> Unit) {
    // Null until the first successful refresh; until then the content area shows a spinner or the
    // error text.
    var details by remember { mutableStateOf<RoomDetails?>(null) }
    // The current user's id, taken from the full room load and compared with each assignment's uid
    // to decide ownership. It starts at 0, so before loading no assignment counts as the user's
    // unless its uid is 0.
    var me by remember { mutableStateOf(0) }
    // Keyed by zero-based slot index (see assignmentsToBySlot); a slot with no entry is free. Both
    // the full refresh and the poll write it, and whichever finishes last wins.
    var assignmentsBySlot by remember { mutableStateOf<Map<Int, Assignment>>(emptyMap()) }
    // Set only when a full refresh fails, and shown only while details is still null, so a failed
    // reload after a successful load shows nothing.
    var error by remember { mutableStateOf<String?>(null) }
    // Non-null while the bottom sheet is open; dismissing the sheet or a successful action resets
    // it to null.
    var selectedSlot by remember { mutableStateOf<MemorialSlot?>(null) }
    // Lazy-load tehillim 119 (shared by all memorial slots) once the sheet is actually opened.
    var verses119 by remember { mutableStateOf<List<String>?>(null) }
    // Keyed on the boolean rather than the slot, so the effect restarts only when the sheet opens
    // or closes, not when switching between slots. A failed fetch leaves verses119 null, so the
    // sheet keeps its spinner, and the fetch runs again the next time a sheet opens.
    LaunchedEffect(selectedSlot != null) {
        if (selectedSlot != null && verses119 == null) {
            try {
                verses119 = withContext(Dispatchers.IO) { fetchTehillimChapter() }.verses
            } catch (_: Exception) {}
        }
    }

    var showLeaveConfirm by remember { mutableStateOf(false) }
    // The leaving and deleting flags are true only while their request runs. They disable the
    // dialog buttons and block dismissal, so a second tap cannot send a duplicate request.
    var leaving by remember { mutableStateOf(false) }
    var showDeleteConfirm by remember { mutableStateOf(false) }
    var deleting by remember { mutableStateOf(false) }
    // Whether the current user is an admin; loaded once together with the CSRF token.
    var isAdmin by remember { mutableStateOf(false) }
    // Runs once when the screen enters composition. A failure leaves isAdmin false, which hides
    // delete, and leaves ApiClient.csrf unchanged. The token stored here is the one the leave and
    // delete requests send later.
    LaunchedEffect(Unit) {
        try {
            val res = withContext(Dispatchers.IO) { loadMe() }
            isAdmin = res.user?.is_admin == true
            ApiClient.csrf = res.csrf
        } catch (_: Exception) {}
    }
    // Mirrors the room's pinned flag whenever the room details change.
    var isPinned by remember { mutableStateOf(false) }
    // Reruns whenever details changes, so every full refresh, including the one after each sheet
    // action, overwrites the local pin state with the server's flag.
    LaunchedEffect(details) { isPinned = details?.is_pinned == true }
    // True while a pin or unpin request runs; it disables the star button so taps cannot overlap.
    var pinning by remember { mutableStateOf(false) }
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    val haptic = LocalHapticFeedback.current

    // The same call as the initial load below. Claim, complete and release use it so that each
    // action is followed by fresh room, user and assignment state.
    suspend fun reload() = refresh(roomId, { details = it }, { me = it }, { assignmentsBySlot = it }, { error = it })

    // Initial full load; it runs again if roomId changes.
    LaunchedEffect(roomId) { refresh(roomId, { details = it }, { me = it }, { assignmentsBySlot = it }, { error = it }) }
    // A separate effect with the same key, so it runs alongside the initial load and is cancelled
    // with it when roomId changes or the screen leaves composition. The first poll comes 5 seconds
    // after entry, and a failed poll is skipped until the next one 5 seconds later. Only
    // assignments are refreshed here, never details or me.
    LaunchedEffect(roomId) {
        while (true) {
            delay(5000)
            try {
                val s = withContext(Dispatchers.IO) { fetchStatus(roomId) }
                assignmentsBySlot = assignmentsToBySlot(s.assignments)
            } catch (_: Exception) {}
        }
    }

    // The share button returns early and does nothing until details has loaded.
    Scaffold(
        snackbarHost = { SnackbarHost(snackbar) },
        topBar = {
            TopAppBar(
                title = { Text(details?.title ?: "") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null) }
                },
                actions = {
                    IconButton(enabled = !pinning, onClick = {
                        pinning = true
                        scope.launch {
                            try {
                                // The request is chosen from the flag at tap time: when pinned it
                                // sends "unpin", otherwise "pin". The server's returned pinned
                                // value, not a local toggle, becomes the new state.
                                val res = withContext(Dispatchers.IO) { sendPinRoom(roomId, if (isPinned) "unpin" else "pin") }
                                isPinned = res.pinned
                            } catch (e: Exception) {
                                // An exception without a message shows no snackbar.
                                e.message?.let { snackbar.showSnackbar(it) }
                            } finally {
                                // Reset in finally so the star is enabled again after both success
                                // and failure.
                                pinning = false
                            }
                        }
                    }) {
                        Icon(
                            Icons.Filled.Star,
                            contentDescription = null,
                            tint = if (isPinned) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                    IconButton(onClick = {
                        val send = memorialShareIntent(details ?: return@IconButton)
                        ctx.startActivity(Intent.createChooser(send, null))
                    }) { Icon(Icons.Filled.Share, contentDescription = null) }
                    IconButton(onClick = { showLeaveConfirm = true }) {
                        Icon(Icons.AutoMirrored.Filled.ExitToApp, contentDescription = null)
                    }
                    if (isAdmin) {
                        // Shown only after loadMe has reported the user as admin.
                        IconButton(onClick = { showDeleteConfirm = true }) { Icon(Icons.Filled.Delete, contentDescription = null) }
                    }
                },
            )
        }
    ) { inner ->
        val d = details
        // Before the first successful load this shows the error text if a full refresh failed,
        // otherwise a spinner.
        if (d == null) {
            Box(Modifier.padding(inner).fillMaxSize(), contentAlignment = Alignment.Center) {
                when { error != null -> Text(error!!, color = MaterialTheme.colorScheme.error); else -> CircularProgressIndicator() }
            }
            return@Scaffold
        }
        val memorial = d.memorial
        // The room loaded but carries no memorial data, so there are no slots to show.
        if (memorial == null) {
            Box(Modifier.padding(inner).fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("חדר זה אינו חדר זיכרון.", color = MaterialTheme.colorScheme.error)
            }
            return@Scaffold
        }

        // All counts come from the assignment map, so they follow the poll. Taken slots include
        // finished ones. Example: 8 slots, 4 finished and 2 more taken gives done 4, assignedCount
        // 6, pct 0.5. An empty slot list yields 0 rather than a division by zero.
        val total = memorial.slots.size
        val assignedCount = assignmentsBySlot.size
        val done = assignmentsBySlot.values.count { it.done }
        val pct = if (total > 0) done.toFloat() / total else 0f

        Column(Modifier.padding(inner).fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Header card: the deceased's name, the memorial date, progress and counts.
            OutlinedCard(Modifier.fillMaxWidth().padding(12.dp), shape = RoundedCornerShape(18.dp)) {
                // The call yields content that is invoked with the card's own scope as receiver.
                MemorialRoomStatsContent(memorial, pct, done, assignedCount, total)(this)
            }

            Text("בחר אות לקריאה (8 פסוקים מפרק קי\"ט)", Modifier.padding(horizontal = 16.dp, vertical = 6.dp), style = MaterialTheme.typography.titleSmall)
            // weight(1f) gives the grid the height left under the header and caption, so only the
            // grid scrolls. Adaptive fits as many columns of at least 100dp as the width allows.
            LazyVerticalGrid(
                columns = GridCells.Adaptive(minSize = 100.dp),
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(12.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Keying by slot.index keeps each tile's identity stable while polls replace the
                // assignment map.
                items(memorial.slots.size, key = { memorial.slots[it].index }) { i ->
                    val slot = memorial.slots[i]
                    // Looked up by zero-based index, matching the c - 1 keys built in
                    // assignmentsToBySlot.
                    val assn = assignmentsBySlot[slot.index]
                    MemorialSlotTile(
                        slot = slot,
                        assignment = assn,
                        isMine = assn?.uid == me,
                        onClick = {
                            selectedSlot = slot
                        },
                    )
                }
            }
        }

    }

    // Sheet for the selected slot: its verses and the actions allowed for the current user.
    val slot = selectedSlot
    // Drawn outside the Scaffold and read from the latest assignment map, so a poll that changes
    // this slot's owner also changes the sheet's actions while it is open.
    if (slot != null) {
        val a = assignmentsBySlot[slot.index]
        val isMine = a != null && a.uid == me
        val isDone = a != null && a.done
        // False while details is null or the status is anything other than "open"; either way
        // every action button is hidden.
        val isOpen = details?.status == "open"
        ModalBottomSheet(onDismissRequest = { selectedSlot = null }) {
            Column(Modifier.padding(20.dp).padding(bottom = 24.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        Modifier.size(54.dp).clip(CircleShape).background(MaterialTheme.colorScheme.primaryContainer),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(slot.letter, color = MaterialTheme.colorScheme.primary, fontSize = 28.sp, fontWeight = FontWeight.Bold)
                    }
                    Spacer(Modifier.width(12.dp))
                    Column {
                        Text("אות " + slot.letter_name, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                        Text(
                            "חלק ${slot.index + 1} · פסוקים ${slot.verse_start}–${slot.verse_end}",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                Spacer(Modifier.height(16.dp))
                // Null until the lazy fetch succeeds; a spinner stands in meanwhile.
                val verses = verses119
                if (verses == null) {
                    Box(Modifier.fillMaxWidth().padding(vertical = 24.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(Modifier.size(28.dp))
                    }
                } else {
                    val primary = MaterialTheme.colorScheme.primary
                    val text = buildAnnotatedString {
                        // An inclusive range over one-based verse numbers; verse v is stored at
                        // list index v - 1, so verses 9 to 16 read indexes 8 to 15. A number past
                        // the end of the fetched list gives an empty line instead of an exception.
                        for (v in slot.verse_start..slot.verse_end) {
                            val line = verses.getOrNull(v - 1) ?: ""
                            // Each verse number is drawn as a highlighted badge, followed by the
                            // verse text, with two spaces before the next verse.
                            withStyle(SpanStyle(color = primary, fontSize = 13.sp, fontWeight = FontWeight.Bold, background = PrimarySoft)) {
                                append(" $v ")
                            }
                            append(" ")
                            append(line)
                            append("  ")
                        }
                    }
                    Surface(
                        shape = RoundedCornerShape(12.dp),
                        color = MaterialTheme.colorScheme.surface,
                        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
                    ) {
                        Text(text, Modifier.padding(12.dp))
                    }
                }
                Spacer(Modifier.height(16.dp))
                // Branches are tested in order: closed room, free slot, own unfinished claim, own
                // finished slot, someone else's unfinished claim, and finally someone else's
                // finished slot. Once the free-slot branch is passed, a is non-null, which lets
                // the later branches read a.name.
                if (!isOpen) {
                    Text("החדר סגור.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                } else if (a == null) {
                    Button(onClick = {
                        scope.launch {
                            // The feedback fires at tap time, before the request, whether or not
                            // the claim then succeeds.
                            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                            try {
                                withContext(Dispatchers.IO) { takeChapter(roomId, slot) }
                                // Close the sheet before reloading. On failure neither step runs,
                                // so the sheet stays open and the message appears in the snackbar.
                                selectedSlot = null
                                reload()
                            } catch (e: Exception) {
                                e.message?.let { snackbar.showSnackbar(it) }
                            }
                        }
                    }, Modifier.fillMaxWidth()) { Text("אני אקרא חלק זה") }
                } else if (isMine && !isDone) {
                    Column(Modifier.fillMaxWidth()) {
                        Button(onClick = {
                            scope.launch {
                                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                try {
                                    // Same pattern as claiming: close the sheet and reload only
                                    // after the server call returns.
                                    withContext(Dispatchers.IO) { completeChapter(roomId, slot) }
                                    selectedSlot = null
                                    reload()
                                } catch (e: Exception) {
                                    e.message?.let { snackbar.showSnackbar(it) }
                                }
                            }
                        }, Modifier.fillMaxWidth()) { Text("סיימתי לקרוא") }
                        Spacer(Modifier.height(8.dp))
                        OutlinedButton(onClick = {
                            scope.launch {
                                try {
                                    // Unlike claim and completion, release gives no haptic
                                    // feedback.
                                    withContext(Dispatchers.IO) { releaseChapter(roomId, slot) }
                                    selectedSlot = null
                                    reload()
                                } catch (e: Exception) {
                                    e.message?.let { snackbar.showSnackbar(it) }
                                }
                            }
                        }, Modifier.fillMaxWidth()) { Text("שחרר חלק זה") }
                    }
                } else if (isMine && isDone) {
                    Text("הושלם על ידך ✓", color = MaterialTheme.colorScheme.primary)
                } else if (!isMine && !isDone) {
                    // Reached only for an unfinished slot held by another user; no action is
                    // offered.
                    Text("נלקח על ידי " + a.name, color = MaterialTheme.colorScheme.onSurfaceVariant)
                } else {
                    Text("הושלם על ידי " + a.name + " ✓", color = Color(0xFF00754D))
                }
            }
        }
    }

    // Reachable only through the admin-only delete button.
    if (showDeleteConfirm) {
        AlertDialog(
            onDismissRequest = { if (!deleting) showDeleteConfirm = false },
            confirmButton = {
                Button(
                    onClick = {
                        deleting = true
                        scope.launch {
                            try {
                                // On success the dialog closes and onBack leaves the screen. On
                                // failure the dialog stays open, and finally enables its buttons
                                // again.
                                withContext(Dispatchers.IO) { ApiClient.service.deleteRoom(ApiClient.csrf ?: "", mapOf("room_id" to roomId)) }
                                showDeleteConfirm = false
                                onBack()
                            } catch (e: Exception) {
                                e.message?.let { snackbar.showSnackbar(it) }
                            } finally {
                                deleting = false
                            }
                        }
                    },
                    enabled = !deleting,
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFE0245E)),
                ) {
                    // A small spinner replaces the label while the request runs.
                    if (deleting) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp) else Text("מחק")
                }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteConfirm = false }, enabled = !deleting) { Text("ביטול") }
            },
            title = { Text("מחיקת חדר") },
            text = { Text("למחוק את החדר?") },
        )
    }
    // Follows the same flow as the delete dialog, for leaving the room; it has no admin
    // restriction.
    if (showLeaveConfirm) {
        AlertDialog(
            onDismissRequest = { if (!leaving) showLeaveConfirm = false },
            confirmButton = {
                Button(
                    onClick = {
                        leaving = true
                        scope.launch {
                            try {
                                withContext(Dispatchers.IO) { ApiClient.service.leaveRoom(ApiClient.csrf ?: "", mapOf("room_id" to roomId)) }
                                showLeaveConfirm = false
                                onBack()
                            } catch (e: Exception) {
                                e.message?.let { snackbar.showSnackbar(it) }
                            } finally {
                                leaving = false
                            }
                        }
                    },
                    enabled = !leaving,
                ) {
                    if (leaving) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp) else Text("צא")
                }
            },
            dismissButton = {
                TextButton(onClick = { showLeaveConfirm = false }, enabled = !leaving) { Text("ביטול") }
            },
            title = { Text("יציאה מהחדר") },
            text = { Text("לצאת מהחדר?") },
        )
    }
}

/**
 * Shifts each assignment's c down by one so the keys match zero-based slot.index: c = 1 lands
 * under key 0, the slot shown as part 1. If two assignments share c, associateBy keeps the later
 * one.
 */
private fun assignmentsToBySlot(list: List<Assignment>): Map<Int, Assignment> =
    list.associateBy { it.c - 1 }

/**
 * Loads room, user id and assignments in one call and passes them to the setters in that order,
 * after withContext returns to the caller's context. Any exception calls only setErr with a fixed
 * message and leaves earlier values untouched, so setErr never receives null here.
 */
private suspend fun refresh(
    roomId: Int,
    setRoom: (RoomDetails) -> Unit,
    setMe: (Int) -> Unit,
    setAsn: (Map<Int, Assignment>) -> Unit,
    setErr: (String?) -> Unit,
) {
    try {
        val res = withContext(Dispatchers.IO) { ApiClient.service.showRoom(roomId) }
        setRoom(res.room); setMe(res.me); setAsn(assignmentsToBySlot(res.assignments))
    } catch (_: Exception) { setErr("שגיאה בטעינה") }
}

/** The same refresh for callers that hold the screen's state as MutableStates. */
internal suspend fun refresh(
    roomId: Int,
    details: MutableState<RoomDetails?>,
    me: MutableState<in Int>,
    assignmentsBySlot: MutableState<Map<Int, Assignment>>,
    error: MutableState<in String>,
) = refresh(roomId, { details.value = it }, { me.value = it }, { assignmentsBySlot.value = it }, { e -> e?.let { error.value = it } })

/**
 * Colours are decided by the first matching case, so a finished slot uses the done colours even
 * when it belongs to the user. The whole card is tappable in every state; the sheet decides which
 * actions to offer.
 */
@Composable
internal fun MemorialSlotTile(slot: MemorialSlot, assignment: Assignment?, isMine: Boolean, onClick: () -> Unit) {
    // done = green tint, border and letter; mine = primary tint; assigned = grey tint;
    // free = plain surface. Solid 2dp borders on every tile.
    val (containerColor, borderColor, letterColor) = when {
        assignment?.done == true -> Triple(SuccessSoft, Success, Color(0xFF00754D))
        isMine -> Triple(MaterialTheme.colorScheme.primaryContainer, MaterialTheme.colorScheme.primary, MaterialTheme.colorScheme.primary)
        assignment != null -> Triple(MaterialTheme.colorScheme.surfaceVariant, MaterialTheme.colorScheme.outline, MaterialTheme.colorScheme.onSurface)
        else -> Triple(MaterialTheme.colorScheme.surface, MaterialTheme.colorScheme.outline, MaterialTheme.colorScheme.onSurface)
    }
    // heightIn(min = 130.dp) gives the inner Column a height to fill, so SpaceBetween pins the
    // part number to the top and the verse range and status to the bottom.
    OutlinedCard(
        Modifier.clickable(onClick = onClick).fillMaxWidth().heightIn(min = 130.dp),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.outlinedCardColors(containerColor = containerColor),
        border = BorderStroke(2.dp, borderColor),
    ) {
        Column(Modifier.fillMaxSize().padding(8.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.SpaceBetween) {
            Text("חלק ${slot.index + 1}", color = MaterialTheme.colorScheme.onSurfaceVariant, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelSmall)
            Text(slot.letter, color = letterColor, fontSize = 38.sp, fontWeight = FontWeight.Bold)
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text("פסוקים ${slot.verse_start}–${slot.verse_end}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                Spacer(Modifier.height(2.dp))
                if (assignment == null) {
                    Text("פנוי", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                } else {
                    // A finished slot gets a check-mark prefix. maxLines = 1 stops a long name
                    // from growing the tile and unbalancing the grid row.
                    Text(
                        "${if (assignment.done) "✓ " else ""}${assignment.name}",
                        color = letterColor,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
    }
}

/**
 * Splits on '-' and rebuilds the first three parts in reverse order, keeping only the first two
 * characters of the third so any trailing time is dropped: "aaaa-bb-ccTxx" becomes "cc/bb/aaaa".
 * With fewer than three parts the input is returned unchanged, and parts after the third are
 * ignored.
 */
internal fun isoToDisplay(iso: String): String {
    val p = iso.split('-'); if (p.size < 3) return iso
    return "${p[2].take(2)}/${p[1]}/${p[0]}"
}
