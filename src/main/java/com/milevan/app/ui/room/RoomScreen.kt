package com.milevan.app.ui.room

import android.content.Intent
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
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
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.milevan.app.data.api.ApiClient
import com.milevan.app.data.model.Assignment
import com.milevan.app.data.model.RoomDetails
import com.milevan.app.util.Gematria

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Seven weekly portions that together cover chapters 1 to 150 once each, with no gap or overlap
 * (29 + 21 + 22 + 17 + 17 + 13 + 31 = 150). Keys 1..7 are the day numbers used to index DayNames.
 */
private val WeeklyDays = mapOf(
    1 to (1..29).toList(),
    2 to (30..50).toList(),
    3 to (51..72).toList(),
    4 to (73..89).toList(),
    5 to (90..106).toList(),
    6 to (107..119).toList(),
    7 to (120..150).toList(),
)

/**
 * Slot 0 is never read, so the day numbers 1..7 from WeeklyDays index this array directly.
 */
private val DayNames = arrayOf("", "יום ראשון", "יום שני", "יום שלישי", "יום רביעי", "יום חמישי", "יום שישי", "יום שבת")

// ---------- Screen ----------

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RoomScreen(roomId: Int, onBack: () -> Unit) {
    var room by remember { mutableStateOf<RoomDetails?>(null) }
    var uid by remember { mutableStateOf(0) }
    var status by remember { mutableStateOf<Map<Pair<Int, Int>, Assignment>>(emptyMap()) }
    // Zero-based copy index. Status lookups use it as is, while every ApiClient call for a chapter
    // passes index + 1.
    var index by remember { mutableStateOf(0) }
    var mode by remember { mutableStateOf(ViewMode.Chapters) }
    var error by remember { mutableStateOf<String?>(null) }
    var actionChapter by remember { mutableStateOf<Int?>(null) }
    var readingChapter by remember { mutableStateOf<Int?>(null) }
    var readNowPromptChapter by remember { mutableStateOf<Int?>(null) }
    var leaveConfirm by remember { mutableStateOf(false) }
    var leaving by remember { mutableStateOf(false) }
    var deleteConfirm by remember { mutableStateOf(false) }
    var deleting by remember { mutableStateOf(false) }
    var isAdmin by remember { mutableStateOf(false) }
    var pinned by remember { mutableStateOf(false) }
    var menuOpen by remember { mutableStateOf(false) }
    var snackbar by remember { mutableStateOf<String?>(null) }
    val snackbarState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val haptic = LocalHapticFeedback.current

    // On failure the last loaded room and status stay on screen. The error text is shown only
    // while room is still null.
    suspend fun refresh() {
        try {
            val d = withContext(Dispatchers.IO) { ApiClient.room(roomId) }
            room = d.room; uid = d.uid; error = null
            // Assignments are keyed by (copy, chapter). A later entry with the same pair replaces
            // an earlier one.
            status = d.assignments.associateBy { Pair(it.t, it.c) }
            pinned = d.is_pinned
            // Keeps index inside 0 until target_tehillim_count, for example after the room's copy
            // count drops below the selected copy.
            if (index >= d.room.target_tehillim_count) index = 0
        } catch (e: Exception) {
            error = e.message ?: "שגיאה"
        }
    }

    LaunchedEffect(roomId) { refresh() }

    // Fetch the current user to learn whether they are an admin and to store the CSRF token.
    LaunchedEffect(Unit) {
        try {
            val me = withContext(Dispatchers.IO) { ApiClient.me() }
            isAdmin = me.user?.is_admin == true
            // Stored globally so later ApiClient calls can send it.
            ApiClient.csrf = me.csrf
        } catch (_: Exception) { /* isAdmin stays false */ }
    }

    // Poll chapter status every 5 s.
    LaunchedEffect(roomId) {
        // Cancelled when roomId changes or the screen leaves composition. Only status is updated
        // here; room, pinned and uid change only through refresh().
        while (true) {
            // The delay comes first because the refresh() effect already loads status on entry.
            delay(5000)
            try {
                val s = withContext(Dispatchers.IO) { ApiClient.status(roomId) }
                status = s.assignments.associateBy { Pair(it.t, it.c) }
            } catch (_: Exception) { /* silent; the next tick retries */ }
        }
    }

    // Haptic feedback, the success message and refresh() follow only a successful op. A failure
    // shows the error and skips refresh().
    fun perform(op: suspend () -> Unit, msg: String) {
        scope.launch {
            try {
                withContext(Dispatchers.IO) { op() }
                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                snackbar = msg
                refresh()
            } catch (e: Exception) {
                snackbar = e.message ?: "לא הצלחתי לעשות את זה, נסו שוב."
            }
        }
    }

    // showSnackbar suspends until the snackbar is dismissed. A new message restarts this effect
    // and cancels the one on screen. Resetting to null lets the same text trigger again later.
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
                title = { Text(r?.name ?: "...") },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.White),
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "חזרה") }
                },
                actions = {
                    if (r != null) {
                        IconButton(onClick = {
                            val send = Intent(Intent.ACTION_SEND).apply {
                                type = "text/plain"
                                putExtra(Intent.EXTRA_TEXT, r.name)
                            }
                            context.startActivity(Intent.createChooser(send, null))
                        }) { Icon(Icons.Default.Share, "שיתוף") }
                        // Optimistic toggle. pressed holds the requested state so a failed call
                        // can restore the previous value.
                        IconButton(onClick = {
                            val pressed = !pinned
                            pinned = pressed
                            scope.launch {
                                try {
                                    withContext(Dispatchers.IO) {
                                        if (pressed) ApiClient.pinRoom(roomId) else ApiClient.unpinRoom(roomId)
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
                        Box {
                            IconButton(onClick = { menuOpen = true }) { Icon(Icons.Default.MoreVert, "עוד") }
                            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                                // Offered to every member. Deleting is offered only when me()
                                // reported an admin, and isAdmin stays false if that call failed.
                                DropdownMenuItem(
                                    text = { Text("ביטול שיתוף") },
                                    onClick = { menuOpen = false; leaveConfirm = true },
                                )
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
        // Nothing below is drawn until the first successful refresh().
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

        // Counts span all copies. For example, with 2 copies the target is 300, and 150 done gives
        // a progress of 0.5. claimed also counts chapters that are already done.
        val target = r.target_tehillim_count * 150
        val claimed = status.size
        val completed = status.count { it.value.done }
        // Guards against division by zero when the copy count is 0.
        val progress = if (target > 0) completed.toFloat() / target else 0f

        Column(Modifier.padding(padding).fillMaxSize()) {
            // ---- Progress strip ----
            OutlinedCard(Modifier.fillMaxWidth().padding(12.dp)) {
                Column(Modifier.fillMaxWidth().padding(14.dp)) {
                    Text("סיום מאוחד", fontSize = 12.sp, color = Color(0xFF4E5666))
                    Text("$completed / $target  פרקים", fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(6.dp))
                    LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth())
                    Spacer(Modifier.height(4.dp))
                    Text("נתפסו $claimed פרקים", fontSize = 12.sp, color = Color(0xFF4E5666))
                    if (r.target_tehillim_count > 1)
                        Text("${r.target_tehillim_count} עותקי תהלים", fontSize = 12.sp, color = Color(0xFF4E5666))
                }
            }

            // ---- View mode toggle ----
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                SegmentedButton(mode == ViewMode.Chapters, { mode = ViewMode.Chapters }, "לפי פרקים")
                Spacer(Modifier.width(8.dp))
                SegmentedButton(mode == ViewMode.Days, { mode = ViewMode.Days }, "לפי ימי השבוע")
                // ---- Grab-all action: shown when the room is open and has more than one tehillim copy ----
                if (r.target_tehillim_count > 1 && r.is_open()) {
                    Spacer(Modifier.width(8.dp))
                    FilledTonalButton(
                        onClick = {
                            val missing = (1..150).filter { status[index to it] == null }
                            if (missing.isEmpty()) {
                                snackbar = "כל הפרקים בעותק הנוכחי כבר נלקחו"
                            } else {
                                perform(
                                    { ApiClient.grabAllOpen(roomId, missing, index + 1) },
                                    "לקחת את כל " + missing.size + " הפרקים הפנויים",
                                )
                            }
                        },
                        colors = ButtonDefaults.filledTonalButtonColors(containerColor = MaterialTheme.colorScheme.primaryContainer, contentColor = MaterialTheme.colorScheme.primary),
                        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp),
                    ) { Text("📖 קח את כל הפרקים הפנויים בנוכחי", fontSize = 13.sp) }
                }
            }

            if (r.target_tehillim_count > 1) {
                Spacer(Modifier.height(8.dp))
                val count = r.target_tehillim_count
                val current = index
                val currentDone = (1..150).map { c ->
                    val a = status[index to c]
                    a != null && a.done
                }
                // A copy counts as complete when all 150 of its chapters are read.
                val copiesDone = (0 until r.target_tehillim_count).map { t ->
                    (1..150).all { c ->
                        val a = status[t to c]
                        a != null && a.done
                    }
                }
                // Choosing a chip switches every view and action on the screen to that copy.
                TehillimChipRow(count, current, copiesDone) { index = it }
            }

            Spacer(Modifier.height(8.dp))

            // ---- Body ----
            if (mode == ViewMode.Chapters) {
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(64.dp),
                    modifier = Modifier.weight(1f),
                    contentPadding = PaddingValues(12.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    items((1..150).toList()) { c ->
                        val a = status[index to c]
                        // Free chapters are white, finished ones green, and claimed but unfinished
                        // ones orange.
                        val bg = when {
                            a == null -> Color(0xFFFFFFFF)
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
                                    a.done -> Text(a.name ?: "נקרא", fontSize = 10.sp, color = Color(0xFF166534))
                                    else -> Text(a.name ?: "נתפס", fontSize = 10.sp, color = Color(0xFF9A3412))
                                }
                                // Marks only the current user's unfinished chapters.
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
                        val taken = chapters.mapNotNull { status[index to it] }
                        val free = chapters.filter { status[index to it] == null }
                        // Green requires every chapter of the day to be claimed and finished. A
                        // partly free day with some reading done stays orange.
                        val cardBg = when {
                            taken.isEmpty() -> Color(0xFFFFFFFF)
                            free.isEmpty() && taken.all { it.done } -> Color(0xFFDDF2E8)
                            else -> Color(0xFFFBE3C0)
                        }
                        Card(
                            colors = CardDefaults.cardColors(containerColor = cardBg),
                            modifier = Modifier.fillMaxWidth(),
                            onClick = {
                                if (r.is_open() && free.isNotEmpty()) {
                                    perform(
                                        { ApiClient.grabAllOpen(roomId, free, index + 1) },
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
                                    Text("${taken.size} / ${chapters.size} נתפסו", fontSize = 13.sp, color = Color(0xFF9A3412))
                                }
                                // Shown if the user holds any chapter of the day, finished or not.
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
        // Looked up in the copy currently selected by index. The action sheet reuses this
        // snapshot.
        val a = status[index to tapped]
        val mine = a != null && a.uid == uid
        val isOwner = room?.is_owner == true
        // Compares the raw status string rather than calling is_open().
        val roomOpen = room?.status == "open"
        ChapterActionSheet(
            tapped,
            a,
            mine,
            isOwner,
            roomOpen,
            { actionChapter = null },
            {
                // The sheet closes before the network call so a second tap cannot fire it again.
                actionChapter = null
                // Unlike perform(), a successful grab gives no haptic feedback or snackbar. The
                // read-now prompt opens only after refresh() has run.
                scope.launch {
                    try {
                        withContext(Dispatchers.IO) { ApiClient.grab(roomId, index + 1, tapped) }
                        refresh()
                        readNowPromptChapter = tapped
                    } catch (e: Exception) {
                        snackbar = e.message ?: "לא הצלחתי לעשות את זה, נסו שוב."
                    }
                }
            },
            {
                actionChapter = null
                readingChapter = tapped
            },
            {
                actionChapter = null
                perform({ ApiClient.markDone(roomId, index + 1, tapped) }, "סימנתי את פרק ${Gematria.of(tapped)} כנקרא")
            },
            {
                actionChapter = null
                perform({ ApiClient.release(roomId, index + 1, tapped) }, "שחררתי את פרק ${Gematria.of(tapped)}")
            },
            {
                actionChapter = null
                perform(
                    { ApiClient.undo(roomId, index + 1, tapped) },
                    if (a?.done == true) "הסימון בוטל" else "בטלתי",
                )
            },
        )
    }

    // ---- Read-now prompt ----
    val promptC = readNowPromptChapter
    if (promptC != null) {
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
        // While a delete is in flight, neither dismissing nor Cancel can close the dialog.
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
                                withContext(Dispatchers.IO) { ApiClient.deleteRoom(roomId) }
                                // Navigation back happens only after the server confirms. On
                                // failure the dialog stays open with its buttons enabled again.
                                deleteConfirm = false
                                onBack()
                            } catch (e: Exception) {
                                snackbar = e.message ?: "לא הצלחתי לעשות את זה, נסו שוב."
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
                                withContext(Dispatchers.IO) { ApiClient.leaveRoom(roomId) }
                                // The same guard as delete: the dialog closes and the screen
                                // leaves only after a successful leave.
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
        // finished is true only when the reader reports completion. In that case the chapter is
        // marked done in the copy selected at that time.
        ChapterReaderDialog(rc) { finished ->
            readingChapter = null
            if (finished) {
                perform({ ApiClient.markDone(roomId, index + 1, rc) }, "סימנתי את פרק ${Gematria.of(rc)} כנקרא")
            }
        }
    }
}
