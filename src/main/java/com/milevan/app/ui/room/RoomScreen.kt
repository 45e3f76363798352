/*
 * Shows one shared reading room and lets its members claim, read, release and nudge one another
 * about chapters. A room holds 150 chapters per copy, for as many copies as its target count.
 * RoomScreen keeps all screen state in remembered values, loads the room through refresh() and
 * polls assignment status every five seconds. Server actions go through perform(), which reports
 * success or a refusal in a snackbar and then reloads. Assignments are keyed by (copy index,
 * chapter), so every lookup pairs the selected copy with a chapter from 1 to 150. The top-level
 * refreshRoom, chapterStatus and perform take MutableState holders instead of local variables, and
 * the composables after them draw tiles, chips, day cards and circles from a ChapStatus.
 */
package com.milevan.app.ui.room

import android.app.Activity
import android.content.Intent
import android.view.WindowManager
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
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
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.milevan.app.data.api.ApiClient
import com.milevan.app.data.model.Assignment
import com.milevan.app.data.model.GenericOk
import com.milevan.app.data.model.RoomDetails
import com.milevan.app.data.model.TakeResponse
import com.milevan.app.util.Gematria

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Splits chapters 1..150 across days 1..7 with no gap or overlap. The ranges hold 29, 21, 22, 17,
 * 17, 13 and 31 chapters, which sum to 150. Each key is also an index into DayNames, so a new key
 * needs a name at the same position.
 */
internal val WeeklyDays = mapOf(
    1 to (1..29).toList(),
    2 to (30..50).toList(),
    3 to (51..72).toList(),
    4 to (73..89).toList(),
    5 to (90..106).toList(),
    6 to (107..119).toList(),
    7 to (120..150).toList(),
)

/**
 * Indexed by the WeeklyDays key, so entry 0 only pads the array and days 1..7 map straight to
 * their names.
 */
internal val DayNames = arrayOf("", "יום ראשון", "יום שני", "יום שלישי", "יום רביעי", "יום חמישי", "יום שישי", "יום שבת")

// ---------- Screen ----------

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RoomScreen(roomId: Int, onBack: () -> Unit) {
    // Null until the first successful refresh; while it stays null the body shows either the
    // spinner or the error text.
    var room by remember { mutableStateOf<RoomDetails?>(null) }
    // The caller's user id from the room response; it is compared with Assignment.uid to mark
    // chapters held by this user.
    var uid by remember { mutableStateOf(0) }
    // Every assignment of the room across all copies, keyed by (copy index, chapter); a missing
    // key means that chapter is free in that copy.
    var status by remember { mutableStateOf<Map<Pair<Int, Int>, Assignment>>(emptyMap()) }
    // Zero-based copy index, used as is by status lookups and by every call for a chapter (the
    // calls read indexState).
    val indexState = remember { mutableStateOf(0) }
    var index by indexState
    var mode by remember { mutableStateOf(ViewMode.Chapters) }
    var error by remember { mutableStateOf<String?>(null) }
    // Chapter whose action sheet is open; setting it back to null hides the sheet.
    var actionChapter by remember { mutableStateOf<Int?>(null) }
    // Chapter shown in the reader dialog, or null when no reader is open.
    var readingChapter by remember { mutableStateOf<Int?>(null) }
    // Chapter that was just taken, for which the read-now prompt is showing.
    var readNowPromptChapter by remember { mutableStateOf<Int?>(null) }
    var leaveConfirm by remember { mutableStateOf(false) }
    // True while the leave call runs; it disables both dialog buttons and blocks dismissal, so the
    // call cannot be sent twice.
    var leaving by remember { mutableStateOf(false) }
    var deleteConfirm by remember { mutableStateOf(false) }
    // True while the delete call runs, with the same blocking role as leaving.
    var deleting by remember { mutableStateOf(false) }
    // Stays false until the user fetch succeeds, so the delete menu item is hidden until then.
    var isAdmin by remember { mutableStateOf(false) }
    // Local copy of the pin flag, flipped at once on tap and reset from the server on each
    // refresh.
    var pinned by remember { mutableStateOf(false) }
    var menuOpen by remember { mutableStateOf(false) }
    // Pending snackbar text; the effect keyed on it shows the text and then clears it.
    var snackbar by remember { mutableStateOf<String?>(null) }
    val snackbarState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val haptic = LocalHapticFeedback.current

    // Loads the room on the IO dispatcher and replaces room, uid, status and pinned from that one
    // response. A failure only sets error and leaves the last loaded values on screen.
    suspend fun refresh() {
        try {
            val d = withContext(Dispatchers.IO) { ApiClient.service.showRoom(roomId) }
            // The server's default copy index is applied once, on the room's first load, when it
            // has more than one copy; later refreshes keep the copy the user is on.
            if (room == null && d.room.target_tehillim_count > 1) index = d.room.default_tehillim_index
            room = d.room; uid = d.me; error = null
            status = d.assignments.associateBy { Pair(it.t, it.c) }
            pinned = d.room.is_pinned
            // Clamps the selected copy once the count is known. For example, with index 2 and a
            // room that now reports 2 copies, index resets to 0, so status lookups never point at
            // a copy that does not exist.
            if (index >= d.room.target_tehillim_count) index = 0
        } catch (e: Exception) {
            // Uses the exception's message when it has one, otherwise a fixed fallback text.
            error = e.message ?: "שגיאה"
        }
    }

    // Keyed on roomId, so a different id triggers a fresh load.
    LaunchedEffect(roomId) { refresh() }

    // Keeps the display on while this screen is shown. The flags are read before addFlags, so
    // onDispose clears the flag only when the window lacked it beforehand. When the context is not
    // an Activity, window is null and nothing changes.
    DisposableEffect(roomId) {
        val window = (context as? Activity)?.window
        val previous = window?.attributes?.flags ?: 0
        window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        onDispose {
            if (window != null) {
                // In Kotlin the infix and binds tighter than ==, so this tests (previous and
                // FLAG_KEEP_SCREEN_ON) == 0.
                if (previous and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON == 0) {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                }
            }
        }
    }

    // Fetch the current user to learn whether they are an admin and to store the CSRF token.
    LaunchedEffect(Unit) {
        try {
            // On failure ApiClient.csrf is left as it was and isAdmin keeps its false value.
            val me = withContext(Dispatchers.IO) { fetchMe() }
            isAdmin = me.user?.is_admin == true
            ApiClient.csrf = me.csrf
        } catch (_: Exception) { /* isAdmin stays false */ }
    }

    // Poll chapter status every 5 s.
    LaunchedEffect(roomId) {
        // Runs until the effect leaves composition or roomId changes, either of which cancels the
        // pending delay. Only status is replaced here; title, copy count and pin state wait for
        // refresh().
        while (true) {
            // The delay comes first, so the first poll happens five seconds after entry; the
            // initial data comes from the load effect keyed on roomId.
            delay(5000)
            try {
                val s = withContext(Dispatchers.IO) { fetchStatus(roomId) }
                status = s.assignments.associateBy { Pair(it.t, it.c) }
            } catch (_: Exception) { /* silent; the next tick retries */ }
        }
    }

    // Haptic feedback, the message and refresh() follow only an op that reached the server; its
    // refusal (see refusal()) replaces the success message. A failure shows the error and skips
    // refresh().
    fun perform(op: suspend () -> Any?, msg: String) {
        // Launched in the composition's scope, so the coroutine is cancelled when the screen
        // leaves composition.
        scope.launch {
            try {
                val res = withContext(Dispatchers.IO) { op() }
                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                // For example, a TakeResponse that lists conflicts shows the refusal text instead
                // of msg. refresh() still runs afterwards, so the grid shows who holds those
                // chapters.
                snackbar = refusal(res) ?: msg
                refresh()
            } catch (e: Exception) {
                snackbar = e.message ?: "לא הצלחתי לעשות את זה, נסו שוב."
            }
        }
    }

    // Setting snackbar to a new text restarts this effect and cancels any earlier showSnackbar
    // call. Clearing it after the message is dismissed lets the same text be shown again later.
    LaunchedEffect(snackbar) {
        snackbar?.let {
            snackbarState.showSnackbar(it)
            snackbar = null
        }
    }

    Scaffold(
        snackbarHost = { SnackbarHost(snackbarState) },
        topBar = {
            val r = room
            TopAppBar(
                title = { Text(r?.title ?: "...") },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.White),
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "חזרה") }
                },
                actions = {
                    if (r != null) {
                        // Sends the room title and its join code as plain text through the system
                        // chooser; the chooser is given no title.
                        IconButton(onClick = {
                            val send = Intent(Intent.ACTION_SEND).apply {
                                type = "text/plain"
                                putExtra(Intent.EXTRA_TEXT, "הוזמנת להצטרף לחדר תהילים: ${r.title}\nhttps://links.example/room/invite?code=${r.join_code}")
                            }
                            context.startActivity(Intent.createChooser(send, null))
                        }) { Icon(Icons.Default.Share, "שיתוף") }
                        // Flips the star before the call goes out. If the call throws, pinned is
                        // set back to its old value and the error is shown.
                        IconButton(onClick = {
                            val pressed = !pinned
                            pinned = pressed
                            scope.launch {
                                try {
                                    withContext(Dispatchers.IO) {
                                        // The verb sent follows the new state: "pin" when the star
                                        // was just turned on, "unpin" otherwise.
                                        sendPinRoom(roomId, if (pressed) "pin" else "unpin")
                                    }
                                } catch (e: Exception) {
                                    snackbar = e.message ?: "לא הצלחתי לעשות את זה, נסו שוב."
                                    pinned = !pressed
                                }
                            }
                        }) {
                            Icon(
                                Icons.Default.Star,
                                contentDescription = "הצמדה",
                                tint = if (pinned) Color(0xFFF59E0B) else Color(0xFF94A0B0),
                            )
                        }
                        // The Box anchors the DropdownMenu to the overflow icon, so the menu opens
                        // next to it.
                        Box {
                            IconButton(onClick = { menuOpen = true }) { Icon(Icons.Default.MoreVert, "עוד") }
                            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                                DropdownMenuItem(
                                    text = { Text("ביטול שיתוף") },
                                    onClick = { menuOpen = false; leaveConfirm = true },
                                )
                                // The delete item depends on isAdmin from the user fetch; leaving
                                // the share is offered to every member.
                                if (isAdmin) {
                                    DropdownMenuItem(
                                        text = { Text("מחיקה") },
                                        onClick = { menuOpen = false; deleteConfirm = true },
                                    )
                                }
                            }
                        }
                    }
                },
            )
        },
    ) { padding ->
        val r = room
        // Until the first load succeeds, this shows either the error or a spinner. return@Scaffold
        // exits only the content lambda, so the dialogs after the Scaffold still compose.
        if (r == null) {
            Box(Modifier.padding(padding).fillMaxSize(), contentAlignment = Alignment.Center) {
                if (error != null) {
                    Text(error!!, color = MaterialTheme.colorScheme.error)
                } else {
                    CircularProgressIndicator()
                }
            }
            return@Scaffold
        }

        // target counts the chapters of every copy. For example, 2 copies give a target of 300,
        // and 75 done assignments give a progress of 0.25. A zero count gives 0 instead of
        // dividing by zero.
        val target = r.target_tehillim_count * 150
        // claimed counts assignments across all copies, whether done or not.
        val claimed = status.size
        val completed = status.count { it.value.done }
        val progress = if (target > 0) completed.toFloat() / target else 0f

        Column(Modifier.padding(padding).fillMaxSize()) {
            // ---- Progress strip ----
            OutlinedCard(Modifier.fillMaxWidth().padding(12.dp)) {
                Text("סיום מאוחד", Modifier.padding(start = 16.dp, top = 14.dp, end = 16.dp), fontSize = 12.sp, color = Color(0xFF4E5666))
                RoomProgressCardContent(r, progress, completed, claimed, target)
            }

            // ---- View mode toggle ----
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Both buttons only switch mode, which picks between the grid and the day list
                // below.
                SegmentedButton(mode == ViewMode.Chapters, { mode = ViewMode.Chapters }, "לפי פרקים")
                Spacer(Modifier.width(8.dp))
                SegmentedButton(mode == ViewMode.Days, { mode = ViewMode.Days }, "לפי ימי השבוע")
                // ---- Grab-all action: shown when the room is open and has more than one tehillim copy ----
                if (r.target_tehillim_count > 1 && r.is_open()) {
                    Spacer(Modifier.width(8.dp))
                    // For example, if chapters 1..100 of the current copy are assigned, missing is
                    // 101..150 and the message reports 50.
                    FilledTonalButton(
                        onClick = {
                            val missing = (1..150).filter { status[index to it] == null }
                            if (missing.isEmpty()) {
                                snackbar = "כל הפרקים בעותק הנוכחי כבר נלקחו"
                            } else {
                                perform(
                                    { takeFreeChapters(roomId, missing, indexState) },
                                    "לקחת את כל " + missing.size + " הפרקים הפנויים",
                                )
                            }
                        },
                        colors = ButtonDefaults.filledTonalButtonColors(containerColor = MaterialTheme.colorScheme.primaryContainer, contentColor = MaterialTheme.colorScheme.primary),
                        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp),
                    ) { Text("📖 קח את כל הפרקים הפנויים בנוכחי", fontSize = 13.sp) }
                }
            }

            // The copy chips appear only when the room has more than one copy; otherwise index
            // stays 0.
            if (r.target_tehillim_count > 1) {
                Spacer(Modifier.height(8.dp))
                val count = r.target_tehillim_count
                val current = index
                // A copy counts as complete when all 150 of its chapters are read.
                val copiesDone = (0 until r.target_tehillim_count).map { t ->
                    (1..150).all { c ->
                        val a = status[t to c]
                        a != null && a.done
                    }
                }
                // Picking a chip sets index, which every status lookup in the grid, the day cards
                // and the action sheet reads.
                TehillimChipRow(count, current, copiesDone) { index = it }
            }

            Spacer(Modifier.height(8.dp))

            // ---- Body ----
            if (mode == ViewMode.Chapters) {
                // Adaptive columns fit as many 64 dp cells as the width allows.
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(64.dp),
                    modifier = Modifier.weight(1f),
                    contentPadding = PaddingValues(12.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    items((1..150).toList()) { c ->
                        val a = status[index to c]
                        // White marks a free chapter, green a done one, and amber one that is
                        // taken but not yet read.
                        val bg = when {
                            a == null -> Color.White
                            a.done -> Color(0xFFDDF2E8)
                            else -> Color(0xFFFBE3C0)
                        }
                        Card(
                            colors = CardDefaults.cardColors(containerColor = bg),
                            modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
                            onClick = { actionChapter = c },
                            shape = RoundedCornerShape(8.dp),
                        ) {
                            Column(Modifier.padding(6.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                                Text(Gematria.of(c), fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
                                when {
                                    a == null -> Text("פנוי", fontSize = 10.sp, color = Color(0xFF94A0B0))
                                    // Shows the holder's name when the assignment has one,
                                    // otherwise a fixed label for done or taken.
                                    a.done -> Text(a.name ?: "נקרא", fontSize = 10.sp, color = Color(0xFF166534))
                                    else -> Text(a.name ?: "נתפס", fontSize = 10.sp, color = Color(0xFF9A3412))
                                }
                                // Marks only this user's unfinished chapters; once a chapter is
                                // done, only the holder's name remains.
                                if (a != null && a.uid == uid && !a.done) Text("זה שלך", fontSize = 9.sp, color = Color(0xFF4E5666))
                            }
                        }
                    }
                }
            } else {
                LazyColumn(
                    modifier = Modifier.weight(1f),
                    contentPadding = PaddingValues(12.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    items(WeeklyDays.keys.toList()) { day ->
                        val chapters = WeeklyDays[day]!!
                        // taken and free together cover the day's chapters in the current copy.
                        val taken = chapters.mapNotNull { status[index to it] }
                        val free = chapters.filter { status[index to it] == null }
                        // For example, Sunday with 10 of its 29 chapters taken and none done is
                        // amber. It turns green only when all 29 are taken and every one is done.
                        val cardBg = when {
                            taken.isEmpty() -> Color.White
                            free.isEmpty() && taken.all { it.done } -> Color(0xFFDDF2E8)
                            else -> Color(0xFFFBE3C0)
                        }
                        Card(
                            colors = CardDefaults.cardColors(containerColor = cardBg),
                            modifier = Modifier.fillMaxWidth(),
                            onClick = {
                                if (r.is_open() && free.isNotEmpty()) {
                                    perform(
                                        { takeFreeChapters(roomId, free, indexState) },
                                        "תפסתי את ${DayNames[day]} (${Gematria.of(chapters.first())}–${Gematria.of(chapters.last())})",
                                    )
                                }
                            },
                            shape = RoundedCornerShape(10.dp),
                        ) {
                            Column(Modifier.padding(14.dp)) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Text(DayNames[day], fontWeight = FontWeight.Bold, fontSize = 15.sp, modifier = Modifier.weight(1f))
                                    Text("${Gematria.of(chapters.first())}-${Gematria.of(chapters.last())}", fontSize = 12.sp, color = Color(0xFF4E5666))
                                }
                                Spacer(Modifier.height(4.dp))
                                if (taken.isEmpty()) {
                                    Text("פנוי", fontSize = 13.sp, color = Color(0xFF94A0B0))
                                } else {
                                    // For example, 10 taken of Sunday's 29 reads "10 / 29" with
                                    // the label.
                                    Text("${taken.size} / ${chapters.size} נתפסו", fontSize = 13.sp, color = Color(0xFF9A3412))
                                }
                                // Unlike the grid, this marks the day as the user's even when
                                // their chapters are already done.
                                if (taken.any { it.uid == uid }) Text("זה שלך", fontSize = 12.sp, color = Color(0xFF4E5666))
                            }
                        }
                    }
                }
            }
        }
    }

    // ---- Chapter action sheet ----
    val tapped = actionChapter
    if (tapped != null) {
        // status is read on every recomposition, so a poll that changes this chapter updates the
        // open sheet.
        val a = status[index to tapped]
        val mine = a != null && a.uid == uid
        val isOwner = room?.is_owner == true
        // The same test as is_open(), applied to the nullable room.
        val roomOpen = room?.status == "open"
        ChapterActionSheet(
            tapped,
            a,
            mine,
            isOwner,
            roomOpen,
            { actionChapter = null },
            {
                // Clears actionChapter first, so the sheet closes before the call starts.
                actionChapter = null
                scope.launch {
                    try {
                        // The take path does not use perform: it gives no haptic, and it refreshes
                        // before checking the answer, so the grid already shows a conflicting
                        // holder when the refusal appears.
                        val res = withContext(Dispatchers.IO) { takeChapterAction(roomId, tapped, indexState) }
                        refresh()
                        // A chapter someone else took first is reported instead of prompting.
                        val refused = refusal(res)
                        // Only an accepted take opens the read-now prompt for the same chapter.
                        if (refused != null) snackbar = refused else readNowPromptChapter = tapped
                    } catch (e: Exception) {
                        snackbar = e.message ?: "לא הצלחתי לעשות את זה, נסו שוב."
                    }
                }
            },
            {
                actionChapter = null
                // Opens the reader directly without any server call.
                readingChapter = tapped
            },
            {
                actionChapter = null
                // completeChapterAction takes the chapter after indexState, while the other
                // actions take it before.
                perform({ completeChapterAction(roomId, indexState, tapped) }, "סימנתי את פרק ${Gematria.of(tapped)} כנקרא")
            },
            {
                actionChapter = null
                perform({ releaseChapterAction(roomId, tapped, indexState) }, "שחררתי את פרק ${Gematria.of(tapped)}")
            },
            {
                actionChapter = null
                // The name comes from the assignment seen when the sheet was composed; it is empty
                // when that assignment has no name.
                perform({ nudgeChapterAction(roomId, tapped, indexState) }, "התזכורת נשלחה ל-${a?.name ?: ""}")
            },
        )
    }

    // ---- Read-now prompt ----
    val promptC = readNowPromptChapter
    if (promptC != null) {
        // Confirming hands the chapter to the reader dialog; both buttons and dismissal clear the
        // prompt.
        AlertDialog(
            onDismissRequest = { readNowPromptChapter = null },
            confirmButton = {
                TextButton(onClick = {
                    readNowPromptChapter = null
                    readingChapter = promptC
                }) { Text("לקריאה עכשיו") }
            },
            dismissButton = { TextButton(onClick = { readNowPromptChapter = null }) { Text("אחר כך") } },
            title = { Text("פרק " + Gematria.of(promptC)) },
            text = { Text("לפתוח את הפרק לקריאה?") },
        )
    }

    // ---- Delete-room confirmation ----
    if (deleteConfirm) {
        // Dismissal is ignored while the delete call runs, so the dialog cannot close with a
        // request still pending.
        AlertDialog(
            onDismissRequest = { if (!deleting) deleteConfirm = false },
            title = { Text("למחוק את החבורה?") },
            text = { Text("יימחקו גם כל ההקצאות וההיסטוריה. הפעולה אינה ניתנת לביטול.") },
            confirmButton = {
                Button(
                    enabled = !deleting,
                    onClick = {
                        deleting = true
                        scope.launch {
                            try {
                                withContext(Dispatchers.IO) {
                                    // A refusal is rethrown as an exception, so a single catch
                                    // handles both a refusal and a failed call. The CSRF token is
                                    // the one stored by the user fetch.
                                    refusal(ApiClient.service.deleteRoom(ApiClient.csrf.orEmpty(), mapOf("room_id" to roomId)))?.let { throw Exception(it) }
                                }
                                // On success the dialog closes and onBack leaves the screen;
                                // deleting is not reset because the screen is going away.
                                deleteConfirm = false
                                onBack()
                            } catch (e: Exception) {
                                snackbar = e.message ?: "לא הצלחתי לעשות את זה, נסו שוב."
                                // Resetting deleting re-enables the buttons, so the user can retry
                                // or cancel.
                                deleting = false
                            }
                        }
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFE0245E)),
                ) { Text(if (deleting) "מוחק..." else "מחיקה") }
            },
            dismissButton = { TextButton(enabled = !deleting, onClick = { deleteConfirm = false }) { Text("ביטול") } },
        )
    }

    // ---- Leave-room confirmation ----
    if (leaveConfirm) {
        // Works like the delete dialog, but calls leaveRoom and is offered to every member.
        AlertDialog(
            onDismissRequest = { if (!leaving) leaveConfirm = false },
            title = { Text("לבטל את שיתופך בחבורה?") },
            text = { Text("ההקצאות הקיימות שלך ישוחררו והחבורה תיעלם מרשימתך.") },
            confirmButton = {
                Button(
                    enabled = !leaving,
                    onClick = {
                        leaving = true
                        scope.launch {
                            try {
                                withContext(Dispatchers.IO) {
                                    // A refusal is turned into an exception here too, so its text
                                    // reaches the snackbar through the catch.
                                    refusal(ApiClient.service.leaveRoom(ApiClient.csrf.orEmpty(), mapOf("room_id" to roomId)))?.let { throw Exception(it) }
                                }
                                leaveConfirm = false
                                onBack()
                            } catch (e: Exception) {
                                snackbar = e.message ?: "לא הצלחתי לעשות את זה, נסו שוב."
                                leaving = false
                            }
                        }
                    },
                ) { Text(if (leaving) "מבטל..." else "ביטול שיתוף") }
            },
            dismissButton = { TextButton(enabled = !leaving, onClick = { leaveConfirm = false }) { Text("ביטול") } },
        )
    }

    // ---- In-app chapter reader ----
    val rc = readingChapter
    if (rc != null) {
        // finished true marks the chapter done through perform, with haptic, message and reload;
        // false just closes the reader.
        ChapterReaderDialog(rc) { finished ->
            readingChapter = null
            if (finished) {
                perform({ completeChapterAction(roomId, indexState, rc) }, "סימנתי את פרק ${Gematria.of(rc)} כנקרא")
            }
        }
    }
}

// ---------- MutableState forms of the screen's refresh, status and perform ----------

// Reloads the room, its assignments and the caller's uid from the server
internal suspend fun refreshRoom(
    roomId: Int,
    details: MutableState<RoomDetails?>,
    me: MutableState<in Int>,
    assignments: MutableState<Map<Pair<Int, Int>, Assignment>>,
    isPinned: MutableState<Boolean>,
    tIndex: MutableState<Int>,
    error: MutableState<String?>,
) {
    // Fills every holder from one showRoom response. On failure only error changes, and it gets a
    // fixed message rather than the exception's.
    try {
        val res = withContext(Dispatchers.IO) { ApiClient.service.showRoom(roomId) }
        // The server's default copy index is applied once, on the room's first load, when it has
        // more than one copy; later refreshes keep the copy the user is on.
        if (details.value == null && res.room.target_tehillim_count > 1) {
            // The default copy applies only while details is still null, that is, on the first
            // load into these holders.
            tIndex.value = res.room.default_tehillim_index
        }
        details.value = res.room
        me.value = res.me
        // Keyed the same way as the screen's status map: (copy index, chapter).
        assignments.value = res.assignments.associateBy { it.t to it.c }
        isPinned.value = res.room.is_pinned
    } catch (e: Exception) {
        error.value = "שגיאה בטעינה"
    }
}

/**
 * Reads the holder at call time, so a later copy switch is seen by the next call.
 */
internal fun readTIndex(tIndex: MutableState<Int>): Int = tIndex.value

/**
 * Done is checked before ownership, so a finished chapter of this user reports Done, not Mine. A
 * free key gives Free, and someone else's unfinished chapter gives Taken.
 */
internal fun chapterStatus(
    assignments: MutableState<Map<Pair<Int, Int>, Assignment>>,
    me: MutableState<out Int?>,
    tehillim: Int,
    chapter: Int,
): ChapStatus = when (val a = assignments.value[tehillim to chapter]) {
    null -> ChapStatus.Free
    else -> when {
        a.done -> ChapStatus.Done
        a.uid == me.value -> ChapStatus.Mine
        else -> ChapStatus.Taken
    }
}

// Runs the action off the main thread, then confirms it and reloads the room
internal fun perform(
    scope: CoroutineScope,
    haptic: HapticFeedback,
    snackbarMessage: MutableState<in String>,
    roomId: Int,
    details: MutableState<RoomDetails?>,
    me: MutableState<in Int>,
    assignments: MutableState<Map<Pair<Int, Int>, Assignment>>,
    isPinned: MutableState<Boolean>,
    tIndex: MutableState<Int>,
    error: MutableState<String?>,
    action: suspend () -> Any?,
    successMsg: String
) {
    // Follows the same order as the screen's local perform: action, haptic, message, then reload.
    // Any failure shows a fixed error text instead of the exception's message.
    scope.launch {
        try {
            val res = withContext(Dispatchers.IO) { action() }
            // Haptic and the message come only after the action returns. refreshRoom catches its
            // own errors, so this catch sees failures of the action.
            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
            // A refusal text replaces successMsg, but the reload still runs.
            snackbarMessage.value = refusal(res) ?: successMsg
            refreshRoom(roomId, details, me, assignments, isPinned, tIndex, error)
        } catch (e: Exception) {
            snackbarMessage.value = "שגיאה"
        }
    }
}

/**
 * What the server refused in an answer that came back (ok false, or chapters someone else took
 * first), as the text to show; null when the call went through.
 */
internal fun refusal(res: Any?): String? = when (res) {
    is GenericOk -> if (res.ok) null else res.error ?: "שגיאה"
    is TakeResponse -> res.error ?: res.conflicts?.takeIf { it.isNotEmpty() }
        ?.let { cs -> "כבר נלקחו על ידי אחרים: " + cs.joinToString(", ") { Gematria.of(it) } }
    else -> null
}

// Colours of ChapterCircle.
private val Gold = Color(0xFFC9A227)
/**
 * DarkBrown is the text colour on a free (gold) circle; CreamWhite is used on every other status.
 */
private val DarkBrown = Color(0xFF3E2A14)
private val CreamWhite = Color(0xFFFFF8E7)
private val OliveLight = Color(0xFF8A9A5B)
private val OliveMuted = Color(0xFF6B705C)
private val OliveDim = Color(0xFF4B5320)

/**
 * Draws one chapter as a tappable circle coloured by its status. When isCurrent is true, a gold
 * ring fades in and out.
 */
@Composable
fun ChapterCircle(
    chapter: Int,
    status: ChapStatus,
    isCurrent: Boolean,
    onClick: () -> Unit
) {
    val bg = when (status) {
        ChapStatus.Free -> Gold
        ChapStatus.Mine -> OliveLight
        ChapStatus.Taken -> OliveMuted
        ChapStatus.Done -> OliveDim
    }
    // Free circles use a gold fill, so they take dark text; the olive fills of the other statuses
    // take light text.
    val fg = if (status == ChapStatus.Free) DarkBrown else CreamWhite
    val infiniteTransition = rememberInfiniteTransition(label = "currentRing")
    // Alpha runs from 0 to 1 over 1200 ms and then back, repeating forever.
    val ringAlpha by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(1200),
            repeatMode = RepeatMode.Reverse
        ),
        label = "alpha"
    )
    // The clip comes before clickable and background, so both the fill and the touch ripple stay
    // inside the circle. The border sits earlier in the chain, so it draws over the fill.
    Box(
        contentAlignment = Alignment.Center,
        modifier = Modifier
            .aspectRatio(1f)
            .clip(CircleShape)
            .then(
                if (isCurrent)
                    Modifier.border(3.dp, Gold.copy(alpha = ringAlpha), CircleShape)
                else Modifier
            )
            .background(bg)
            .clickable { onClick() }
    ) {
        Text(
            Gematria.of(chapter),
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            color = fg
        )
    }
}

/**
 * Green fill, container and text colours for done chapters, shared by ChapterTile, ChapterChips,
 * DayCard and ChapterActionSheet.
 */
private val Done = Color(0xFF00BA7C)
private val DoneContainer = Color(0xFFDEF1E6)
private val DoneOn = Color(0xFF00754D)

/**
 * A room counts as open only when its status is exactly "open".
 */
internal fun RoomDetails.is_open() = status == "open"

/**
 * A tonal button that switches to primary colours when selected.
 */
@Composable
private fun SegmentedButton(selected: Boolean, onClick: () -> Unit, text: String) {
    FilledTonalButton(
        onClick = onClick,
        colors = if (selected) ButtonDefaults.filledTonalButtonColors(
            containerColor = MaterialTheme.colorScheme.primary,
            contentColor = MaterialTheme.colorScheme.onPrimary,
        ) else ButtonDefaults.filledTonalButtonColors(),
    ) { Text(text) }
}

// Horizontal row of one chip per chapter; tapping a chip reports its index.
@Composable
private fun TehillimChipRow(count: Int, current: Int, done: List<Boolean>, onSelect: (Int) -> Unit) {
    // Draws one chip per copy index from 0 to count minus 1; the chip for the current index shows
    // as selected.
    LazyRow(
        modifier = Modifier.fillMaxWidth(),
        contentPadding = PaddingValues(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Adds extra leading space before the first chip.
        item { Spacer(Modifier.width(4.dp)) }
        // Chips are labelled from one, so copy index 0 shows Gematria.of(1). getOrElse enables any
        // chip whose index falls past the end of done.
        items(count) { index ->
            FilterChip(
                selected = index == current,
                onClick = { onSelect(index) },
                label = { Text(Gematria.of(index + 1)) },
                enabled = !done.getOrElse(index) { false },
            )
        }
    }
}

/**
 * Draws a fixed-height tile for one chapter, with colours picked by status and an optional holder
 * line.
 */
@Composable
internal fun ChapterTile(chapter: Int, status: ChapStatus, holder: String?, onClick: () -> Unit) {
    // Each status gets a container colour and a text colour; Done uses the shared green pair.
    val (bg, on) = when (status) {
        ChapStatus.Free -> MaterialTheme.colorScheme.surface to MaterialTheme.colorScheme.onSurface
        ChapStatus.Taken -> MaterialTheme.colorScheme.surfaceVariant to MaterialTheme.colorScheme.onSurfaceVariant
        ChapStatus.Mine -> MaterialTheme.colorScheme.primaryContainer to MaterialTheme.colorScheme.primary
        ChapStatus.Done -> DoneContainer to DoneOn
    }

    OutlinedCard(
        modifier = Modifier
            .clickable(onClick = onClick)
            .fillMaxWidth()
            .height(64.dp),
        colors = CardDefaults.outlinedCardColors(containerColor = bg),
        border = BorderStroke(
            1.dp,
            when (status) {
                // Only Mine and Done get a coloured border; Free and Taken use the outline colour.
                ChapStatus.Mine -> MaterialTheme.colorScheme.primary
                ChapStatus.Done -> Done
                else -> MaterialTheme.colorScheme.outline
            },
        ),
    ) {
        Column(
            Modifier
                .fillMaxSize()
                .padding(2.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            Text(
                text = Gematria.of(chapter),
                color = on,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium,
            )
            // The holder line is limited to one line so the 64 dp tile keeps its height.
            if (holder != null) Text(
                text = holder,
                color = on,
                maxLines = 1,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

// Card for one day: its chapter range, a take-all button or completion status, and the chapter chips.
@Composable
internal fun DayCard(
    day: Int,
    chapters: List<Int>,
    statusOf: (Int) -> ChapStatus,
    onTakeAll: () -> Unit,
) {
    // chapters must not be empty, because first() and last() below throw on an empty list. The
    // take-all button appears only when every chapter is free.
    val allFree = chapters.all { statusOf(it) == ChapStatus.Free }
    val isComplete = chapters.all { statusOf(it) == ChapStatus.Done }
    OutlinedCard(modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(DayNames[day], style = MaterialTheme.typography.titleMedium)
                    Text(
                        "פרקים ${Gematria.of(chapters.first())}–${Gematria.of(chapters.last())}",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                when {
                    // When the day is neither all free nor complete, nothing is shown on the right
                    // of the header.
                    allFree -> Button(onClick = onTakeAll) {
                        Text("תפוס הכל")
                    }
                    isComplete -> Text(
                        "הושלם ✓",
                        color = DoneOn,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
            Spacer(Modifier.height(8.dp))
            ChapterChips(chapters, statusOf)
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ChapterChips(chapters: List<Int>, statusOf: (Int) -> ChapStatus) {
    // FlowRow wraps the chips onto more lines when they do not fit in one row.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        chapters.forEach { c ->
            val status = statusOf(c)
            // Mine and Done chips use solid fills with white text; Taken and Free chips use
            // surface tones.
            val bg = when (status) {
                ChapStatus.Mine -> MaterialTheme.colorScheme.primary
                ChapStatus.Done -> Done
                ChapStatus.Taken -> MaterialTheme.colorScheme.surfaceVariant
                ChapStatus.Free -> MaterialTheme.colorScheme.surface
            }
            val fg = when (status) {
                ChapStatus.Mine, ChapStatus.Done -> Color.White
                else -> MaterialTheme.colorScheme.onSurface
            }
            Box(
                modifier = Modifier.background(bg, RoundedCornerShape(6.dp)).padding(horizontal = 6.dp, vertical = 2.dp),
            ) { Text(Gematria.of(c), color = fg, style = MaterialTheme.typography.labelSmall) }
        }
    }
}

// Bottom sheet with the actions available for one chapter, depending on who holds it.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ChapterActionSheet(
    chapter: Int,
    assignment: Assignment?,
    isMe: Boolean,
    isOwner: Boolean,
    roomOpen: Boolean,
    onDismiss: () -> Unit,
    onTake: () -> Unit,
    onOpenForReading: () -> Unit,
    onMarkDone: () -> Unit,
    onRelease: () -> Unit,
    onNudge: () -> Unit) {
    // The status text and the buttons below both depend on the same three inputs: whether the
    // chapter is assigned, whether it is done, and whether the holder is this user.
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(modifier = Modifier.padding(20.dp).padding(bottom = 24.dp)) {
            Text(
                "\u05e4\u05e8\u05e7 " + Gematria.of(chapter),
                style = MaterialTheme.typography.headlineMedium
            )
            Spacer(Modifier.height(8.dp))
            // Five status texts: free, done by this user, done by the named holder, held by this
            // user but not done, and held by the named holder.
            when {
                assignment == null -> Text(
                    "\u05d4\u05e4\u05e8\u05e7 \u05e4\u05e0\u05d5\u05d9",
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                // After the null branch the compiler smart-casts assignment to non-null, so the
                // later branches can read done and name directly.
                assignment.done && isMe -> Text(
                    "\u05d4\u05d5\u05e9\u05dc\u05dd \u05e2\u05dc \u05d9\u05d3\u05da",
                    color = DoneOn
                )
                assignment.done -> Text(
                    "\u05d4\u05d5\u05e9\u05dc\u05dd \u05e2\u05dc \u05d9\u05d3\u05d9 " + assignment.name
                )
                isMe -> Text(
                    "\u05d4\u05e4\u05e8\u05e7 \u05e9\u05dc\u05da \u2014 \u05dc\u05d0 \u05de\u05e1\u05d5\u05de\u05df \u05db\u05d4\u05d5\u05e9\u05dc\u05dd"
                )
                else -> Text(
                    "\u05e0\u05dc\u05e7\u05d7 \u05e2\u05dc \u05d9\u05d3\u05d9 " + assignment.name
                )
            }
            Spacer(Modifier.height(16.dp))
            // Buttons appear only while the room is open; a closed room shows just the status
            // text.
            if (roomOpen) {
                // A free chapter can be taken. This user's own chapter can be read and released,
                // and marked done if it is not yet done. Someone else's unfinished chapter can be
                // nudged. The owner can also release another user's chapter, whether done or not.
                when {
                    assignment == null -> {
                        Button(onClick = onTake, modifier = Modifier.fillMaxWidth()) {
                            Text("לקחת את הפרק")
                        }
                    }
                    isMe && !assignment.done -> {
                        Button(onClick = onOpenForReading, modifier = Modifier.fillMaxWidth()) {
                            Text("פתח לקריאה")
                        }
                        Spacer(Modifier.height(8.dp))
                        OutlinedButton(onClick = onMarkDone, modifier = Modifier.fillMaxWidth()) {
                            Text("סמן כהושלם")
                        }
                        Spacer(Modifier.height(8.dp))
                        OutlinedButton(onClick = onRelease, modifier = Modifier.fillMaxWidth()) {
                            Text("שחרר את הפרק")
                        }
                    }
                    isMe && assignment.done -> {
                        Button(onClick = onOpenForReading, modifier = Modifier.fillMaxWidth()) {
                            Text("פתח לקריאה")
                        }
                        Spacer(Modifier.height(8.dp))
                        OutlinedButton(onClick = onRelease, modifier = Modifier.fillMaxWidth()) {
                            Text("שחרר את הפרק")
                        }
                    }
                    !isMe && !assignment.done -> {
                        Button(onClick = onNudge, modifier = Modifier.fillMaxWidth()) {
                            Text("שלח תזכורת")
                        }
                        if (isOwner) {
                            Spacer(Modifier.height(8.dp))
                            OutlinedButton(onClick = onRelease, modifier = Modifier.fillMaxWidth()) {
                                Text("שחרר את הפרק")
                            }
                        }
                    }
                    isOwner -> {
                        OutlinedButton(onClick = onRelease, modifier = Modifier.fillMaxWidth()) {
                            Text("שחרר את הפרק")
                        }
                    }
                    else -> {}
                }
            }
        }
    }
}

/**
 * Each setter below writes the given value into its state holder, without reading or checking the
 * previous value.
 */
private fun setDetails(state: MutableState<RoomDetails?>, it: RoomDetails) {
    state.value = it
}

private fun setAssignments(state: MutableState<Map<Pair<Int, Int>, Assignment>>, it: Map<Pair<Int, Int>, Assignment>) {
    state.value = it
}

private fun setViewMode(state: MutableState<ViewMode>, it: ViewMode) {
    state.value = it
}

private fun setError(state: MutableState<String?>, it: String) {
    state.value = it
}

private fun setActionChapter(state: MutableState<Int?>, it: Int?) {
    state.value = it
}

private fun setReadingChapter(state: MutableState<Int?>, it: Int?) {
    state.value = it
}

internal fun setReadNowPromptChapter(state: MutableState<Int?>, it: Int?) {
    state.value = it
}

internal fun setSnackbarMessage(state: MutableState<String?>, it: String) {
    state.value = it
}
