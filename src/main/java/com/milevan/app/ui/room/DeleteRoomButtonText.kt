/*
 * Shows the delete button's label, switching to an in-progress label while the deletingRoom flag
 * is true.
 */
package com.milevan.app.ui.room

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun RowScope.DeleteRoomButtonText(deletingRoom: MutableState<Boolean>) {
    Text(if (deletingRoom.value) "מוחק…" else "כן, מחק לצמיתות")
}
