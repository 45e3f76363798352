package com.milevan.app.ui.room

import android.view.WindowManager
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.milevan.app.data.api.ApiClient
import com.milevan.app.data.model.Assignment
import com.milevan.app.data.model.RoomDetails
import com.milevan.app.ui.theme.CreamWhite
import com.milevan.app.ui.theme.DarkBrown
import com.milevan.app.ui.theme.Gold
import com.milevan.app.ui.theme.OliveDim
import com.milevan.app.ui.theme.OliveLight
import com.milevan.app.ui.theme.OliveMuted
import com.milevan.app.util.Gematria
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun RoomScreen(
    roomId: Int,
    onBack: () -> Unit
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val haptic = LocalHapticFeedback.current

    var details by remember { mutableStateOf<RoomDetails?>(null) }
    var me by remember { mutableStateOf(0) }
    var assignments by remember { mutableStateOf(mapOf<Pair<Int, Int>, Assignment>()) }
    var tIndex by remember { mutableStateOf(0) }
    var viewMode by remember { mutableStateOf(ViewMode.Chapters) }
    var error by remember { mutableStateOf<String?>(null) }
    var selectedChapter by remember { mutableStateOf<Int?>(null) }
    var pendingChapter by remember { mutableStateOf<Int?>(null) }
    var lastChapter by remember { mutableStateOf<Int?>(null) }
    var showCheerDialog by remember { mutableStateOf(false) }
    var showShareSheet by remember { mutableStateOf(false) }
    var showReassignPicker by remember { mutableStateOf(false) }
    var showConfirmDone by remember { mutableStateOf(false) }
    var showDeleteConfirm by remember { mutableStateOf(false) }
    var isPinned by remember { mutableStateOf(false) }
    var showHelp by remember { mutableStateOf(false) }
    var snackbarMessage by remember { mutableStateOf<String?>(null) }

    // Reloads the room, its assignments and the caller's uid from the server
    suspend fun refresh() {
        try {
            val res = withContext(Dispatchers.IO) { ApiClient.service.showRoom(roomId) }
            details = res.room
            me = res.me
            // Keyed by (copy index, chapter), so the same chapter in two copies stays separate. If
            // a key is duplicated, the last assignment wins.
            assignments = res.assignments.associateBy { it.t to it.c }
            isPinned = res.room.is_pinned
            // The server's default copy index is applied only while tIndex is still 0 and the room
            // has more than one copy, so later refreshes do not overwrite a copy the user moved
            // to.
            if (details!!.target_tehillim_count > 1 && tIndex == 0) {
                tIndex = res.room.default_tehillim_index
            }
        } catch (e: Exception) {
            error = "שגיאה בטעינה"
        }
    }

    LaunchedEffect(roomId) { refresh() }

    DisposableEffect(roomId) {
        val window = (context as? android.app.Activity)?.window
        // Snapshot the flags before adding ours, for the check on dispose.
        val previous = window?.attributes?.flags ?: 0
        window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        onDispose {
            if (window != null) {
                // Clear the flag only if it was off before this screen set it, so leaving does not
                // switch off a keep-screen-on that the activity already had. `and` binds tighter
                // than `==` here, so this tests (previous and FLAG) == 0.
                if (previous and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON == 0) {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                }
            }
        }
    }

    // Every 30 s this reloads only the assignments. Failures are swallowed so one bad request does
    // not end the loop. The loop is cancelled when roomId changes or the screen leaves
    // composition.
    LaunchedEffect(roomId) {
        while (true) {
            delay(30_000)
            withContext(Dispatchers.IO) {
                try {
                    val res = ApiClient.service.showRoom(roomId)
                    assignments = res.assignments.associateBy { it.t to it.c }
                } catch (_: Exception) {}
            }
        }
    }

    // Done is checked before ownership, so the user's own finished chapter shows as Done, not
    // Mine.
    fun status(tehillim: Int, chapter: Int): ChapStatus = when (val a = assignments[tehillim to chapter]) {
        null -> ChapStatus.Free
        else -> when {
            a.done -> ChapStatus.Done
            a.uid == me -> ChapStatus.Mine
            else -> ChapStatus.Taken
        }
    }

    // Runs the action off the main thread, then confirms it and reloads the room
    fun perform(
        action: suspend () -> Unit,
        successMsg: String
    ) {
        scope.launch {
            try {
                withContext(Dispatchers.IO) { action() }
                // Haptic and the success message come only after the action returns. refresh
                // catches its own errors, so this catch sees failures of the action.
                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                snackbarMessage = successMsg
                refresh()
            } catch (e: Exception) {
                snackbarMessage = "שגיאה"
            }
        }
    }

    fun onConfirmStart(chapter: Int) {
        selectedChapter = null
        // The selection is cleared before the request. lastChapter is set only after the server
        // accepts the take.
        scope.launch {
            try {
                withContext(Dispatchers.IO) { ApiClient.service.takeChapter(roomId, chapter, tIndex) }
                lastChapter = chapter
                refresh()
            } catch (e: Exception) {
                snackbarMessage = "שגיאה"
            }
        }
    }
    fun onSelectChapter(chapter: Int) { selectedChapter = null; pendingChapter = chapter }
    // The selection closes at once, without waiting for the launched request.
    fun onMarkDone(chapter: Int) { perform({ ApiClient.service.markDone(roomId, chapter, tIndex) }, "פרק ${Gematria.of(chapter)} סומן כהושלם"); selectedChapter = null }
    fun onRelease(chapter: Int) { perform({ ApiClient.service.releaseChapter(roomId, chapter, tIndex) }, "שחררת פרק ${Gematria.of(chapter)}"); selectedChapter = null }
    fun onRemind(a: Assignment?, chapter: Int) { perform({ ApiClient.service.remind(roomId, chapter, tIndex) }, "התזכורת נשלחה ל-${a?.name ?: ""}"); selectedChapter = null }

}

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
    // Dark text on the gold free chapters, cream text on the three darker states.
    val fg = if (status == ChapStatus.Free) DarkBrown else CreamWhite
    // The ring alpha goes 0→1 over 1200 ms, then back, without end. It is visible only when
    // isCurrent is true.
    val infiniteTransition = rememberInfiniteTransition(label = "currentRing")
    val ringAlpha by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(1200),
            repeatMode = RepeatMode.Reverse
        ),
        label = "alpha"
    )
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
