/*
 * Puts together the room screen's top app bar from the title, back button and action icons. Every
 * MutableState is handed straight through to RoomTopBarActions, so writes made by its icons land
 * in states that the caller owns.
 */
package com.milevan.app.ui.room

import android.content.Context
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.milevan.app.data.model.RoomDetails
import kotlinx.coroutines.CoroutineScope

/** Top app bar with the room title, back navigation, and the share/leave/pin/delete action icons. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RoomTopBarContent(
    details: MutableState<RoomDetails?>,
    onBack: () -> Unit,
    context: Context,
    scope: CoroutineScope,
    roomId: Int,
    showLeaveConfirm: MutableState<Boolean>,
    isAdmin: MutableState<Boolean>,
    pinBusy: MutableState<Boolean>,
    isPinned: MutableState<Boolean>,
    snackbarMessage: MutableState<String>,
    showDeleteConfirm: MutableState<Boolean>,
) {
    // details goes to both the title slot and the action slot, so both read the same state object.
    TopAppBar(
        title = { RoomTitle(details) },
        navigationIcon = { RoomBackButton(onBack) },
        actions = {
            RoomTopBarActions(
                context = context,
                scope = scope,
                roomId = roomId,
                details = details,
                showLeaveConfirm = showLeaveConfirm,
                isAdmin = isAdmin,
                pinBusy = pinBusy,
                isPinned = isPinned,
                snackbarMessage = snackbarMessage,
                showDeleteConfirm = showDeleteConfirm
            )
        }
    )
}
