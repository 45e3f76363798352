package com.milevan.app.ui.room

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.unit.dp
import com.milevan.app.data.model.Assignment
import com.milevan.app.data.model.RoomDetails
import com.milevan.app.util.Gematria
import kotlinx.coroutines.CoroutineScope

// Bottom sheet with the actions available for one chapter, depending on who holds it.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ChapterActionSheet(
    chapter: Int,
    assignment: Assignment?,
    isMe: Boolean,
    isOwner: Boolean,
    roomOpen: Boolean,
    onDismiss: () -> (Unit),
    onTake: () -> (Unit),
    onOpenForReading: () -> (Unit),
    onMarkDone: () -> (Unit),
    onRelease: () -> (Unit),
    onNudge: () -> (Unit)) {
    // The sheet does not remove itself. onDismiss must stop the caller from composing it, or it
    // stays open.
    ModalBottomSheet(onDismissRequest = onDismiss) {
        // The two paddings add up, so the bottom edge gets 20 + 24 = 44dp.
        Column(modifier = Modifier.padding(20.dp).padding(bottom = 24.dp)) {
            Text(
                "\u05e4\u05e8\u05e7 " + Gematria.of(chapter),
                style = MaterialTheme.typography.headlineMedium
            )
            Spacer(Modifier.height(8.dp))
            // Branch order matters. The "done and mine" case must come before plain "done" so your
            // own finished chapter gets the green label. After the null branch, assignment is
            // non-null in every later branch.
            when {
                assignment == null -> Text(
                    "\u05d4\u05e4\u05e8\u05e7 \u05e4\u05e0\u05d5\u05d9",
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                assignment.done && isMe -> Text(
                    "\u05d4\u05d5\u05e9\u05dc\u05dd \u05e2\u05dc \u05d9\u05d3\u05da",
                    color = Color(0xFF00754D)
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
            // When the room is closed, the status line above still shows but no action buttons
            // appear.
            if (roomOpen) {
                // Null is tested first, so the later branches can read assignment.done without a
                // null check.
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
                    // A finished chapter of your own has no mark-done button, but you can still
                    // open it or release it.
                    isMe && assignment.done -> {
                        Button(onClick = onOpenForReading, modifier = Modifier.fillMaxWidth()) {
                            Text("פתח לקריאה")
                        }
                        Spacer(Modifier.height(8.dp))
                        OutlinedButton(onClick = onRelease, modifier = Modifier.fillMaxWidth()) {
                            Text("שחרר את הפרק")
                        }
                    }
                    // Anyone may nudge the holder of an unfinished chapter, but only the owner may
                    // also release it.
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
                    // This is reached only for a chapter someone else has finished. Only the owner
                    // gets a release button, and everyone else falls to the empty branch.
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
 * This replaces the whole value, so readers of state recompose even if only one field changed.
 */
private fun roomScreenLambda2(state: MutableState<RoomDetails?>, it: RoomDetails) {
    state.value = it
}

/**
 * The whole map is replaced rather than merged. Entries missing from the new map disappear.
 */
private fun roomScreenLambda8(state: MutableState<Map<Pair<Int, Int>, Assignment>>, it: Map<Pair<Int, Int>, Assignment>) {
    state.value = it
}

private fun roomScreenLambda14(state: MutableState<ViewMode>, it: ViewMode) {
    state.value = it
}

/**
 * The argument is a non-null String, so this setter can never clear the state back to null.
 */
private fun roomScreenLambda17(state: MutableState<String?>, it: String) {
    state.value = it
}

/**
 * These setters accept null, so passing null clears the selection.
 */
private fun roomScreenLambda20(state: MutableState<Int?>, it: Int?) {
    state.value = it
}

private fun roomScreenLambda23(state: MutableState<Int?>, it: Int?) {
    state.value = it
}

private fun roomScreenLambda26(state: MutableState<Int?>, it: Int?) {
    state.value = it
}

private fun roomScreenLambda50(state: MutableState<String?>, it: String) {
    state.value = it
}

// Entry points that forward to the room screen's click handlers.
public fun forwardLambda60Lambda59(
    scope: CoroutineScope,
    myName: MutableState<String?>,
    book: Int,
    chapter: Int,
    viewMode: MutableState<ViewMode>,
    selectedBook: MutableState<Int?>,
    selectedMasechet: MutableState<Int?>,
    selectedDaf: MutableState<Int?>,
    sheetChapter: MutableState<Int?>,
    sheetKind: MutableState<String?>,
    sheetMenuOpen: MutableState<Boolean>,
    mishnayotOpen: MutableState<Boolean>): Unit =
    roomScreenLambda69Lambda60Lambda59(scope, myName, book, chapter, viewMode, selectedBook, selectedMasechet,
        selectedDaf, sheetChapter, sheetKind, sheetMenuOpen, mishnayotOpen)

/**
 * The arguments are passed through in the same order as declared. Reordering parameters here
 * without matching the callee would mix up same-typed states.
 */
public fun forwardLambda64Lambda63(
    book: Int,
    chapter: Int,
    myName: MutableState<String?>,
    scope: CoroutineScope,
    haptic: HapticFeedback,
    sheetChapter: MutableState<Int?>,
    busyChapter: MutableState<Int?>,
    snackbar: MutableState<String?>,
    nudge: MutableState<Pair<Int, Int>?>,
    lightboxPage: MutableState<Int?>,
    sheetKind: MutableState<String?>,
    sheetMenuOpen: MutableState<Boolean>): Unit =
    roomScreenLambda69Lambda64Lambda63(book, chapter, myName, scope, haptic, sheetChapter, busyChapter, snackbar,
        nudge, lightboxPage, sheetKind, sheetMenuOpen)

public fun forwardLambda66Lambda65(
    book: Int,
    chapter: Int,
    myName: MutableState<String?>,
    scope: CoroutineScope,
    haptic: HapticFeedback,
    sheetChapter: MutableState<Int?>,
    busyChapter: MutableState<Int?>,
    snackbar: MutableState<String?>,
    nudge: MutableState<Pair<Int, Int>?>,
    lightboxPage: MutableState<Int?>,
    sheetKind: MutableState<String?>,
    sheetMenuOpen: MutableState<Boolean>): Unit =
    roomScreenLambda69Lambda66Lambda65(book, chapter, myName, scope, haptic, sheetChapter, busyChapter, snackbar,
        nudge, lightboxPage, sheetKind, sheetMenuOpen)

/**
 * Like the forwarders above, but it also passes myAssignment, which may be null.
 */
public fun forwardLambda68Lambda67(
    myAssignment: Assignment?,
    book: Int,
    chapter: Int,
    myName: MutableState<String?>,
    scope: CoroutineScope,
    haptic: HapticFeedback,
    sheetChapter: MutableState<Int?>,
    busyChapter: MutableState<Int?>,
    snackbar: MutableState<String?>,
    nudge: MutableState<Pair<Int, Int>?>,
    lightboxPage: MutableState<Int?>,
    sheetKind: MutableState<String?>,
    sheetMenuOpen: MutableState<Boolean>): Unit =
    roomScreenLambda69Lambda68Lambda67(myAssignment, book, chapter, myName, scope, haptic, sheetChapter,
        busyChapter, snackbar, nudge, lightboxPage, sheetKind, sheetMenuOpen)
