/*
 * Places the room actions in a Material 3 top app bar. Every state holder is passed through
 * unchanged, so the buttons read and write the same state that the calling screen owns and
 * observes.
 */
package com.milevan.app.ui.memorial

import android.content.Context
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.milevan.app.data.model.RoomDetails
import kotlinx.coroutines.CoroutineScope

/**
 * Top app bar of the memorial room: fixed title, back button and the room actions.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun MilevanTopBar(
    onBack: () -> Unit,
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
    // Material 3 marks TopAppBar as experimental, which is why the function opts in. Its actions
    // slot runs in a RowScope, and that is what allows MilevanTopBarActions, a RowScope extension,
    // to be called there.
    TopAppBar(
        title = { Text("חדר תהילים") },
        navigationIcon = {
            IconButton(onClick = onBack) {
                Icon(Icons.Default.ArrowBack, contentDescription = "חזרה")
            }
        },
        actions = {
            MilevanTopBarActions(
                context,
                scope,
                roomId,
                details,
                showLeaveConfirm,
                isAdmin,
                pinBusy,
                isPinned,
                snackbarHost,
                showDeleteConfirm,
            )
        },
    )
}
